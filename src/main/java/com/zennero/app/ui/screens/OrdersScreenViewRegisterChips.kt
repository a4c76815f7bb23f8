/*
 * Draws one rounded, clickable chip per branch choice inside a flow row and writes the chosen
 * branch id into a shared MutableState, which the caller reads to filter orders. The chips are a
 * fixed All entry, a main-branch entry and one per given branch. In waiter view each chip also
 * counts and sums the given date orders for its branch.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Branch
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.viewmodel.PosUiState
import java.util.Locale

// Branch filter chips; in waiter view each chip also shows the order count
// and total amount for that branch.
@Composable
fun FlowRowScope.OrdersScreenViewRegisterChips(
    uiStateOpt: State<PosUiState?>?, branchList: List<Branch>,
    waiterView: Boolean, dateOrders: List<OrderRecord>, branchFilter: MutableState<String?>) {
    // A null id stands for all branches and an empty string for the main branch, so selection and
    // filtering can compare ids directly. The main label falls back to a bare prefix when no UI
    // state is available.
    val options: List<Pair<String?, String>> = listOf(
        null to "All Branches",
        "" to "Main: ${uiStateOpt?.value?.branchName ?: ""}"
    ) + branchList.map { it.id to it.name }
    options.forEach { (branchId, label) ->
        val selected = branchFilter.value == branchId
        // Outside waiter view no orders are collected, so the count is zero and the total is the
        // sum of an empty list. The badge that would show them is not drawn in that view.
        val branchOrders = if (waiterView)
            dateOrders.filter { branchId == null || it.branchId == branchId }
        else emptyList()
        val orderCount = branchOrders.size
        val totalValue = branchOrders.sumOf { SalesReportCalculator.amountOf(it) }
        // Clicking writes this chip's id, so tapping an already selected chip leaves it selected.
        // The end padding is smaller in waiter view because the badge fills that side.
        Row(Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) primaryMaroon else cardSurface)
            .border(1.dp, if (selected) primaryMaroon else borderLight, RoundedCornerShape(50))
            .clickable(onClick = { branchFilter.value = branchId })
            .padding(start = 14.dp, end = if (waiterView) 8.dp else 14.dp, top = if (waiterView) 5.dp else 7.dp, bottom = if (waiterView) 5.dp else 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = if (selected) Color.White else textPrimary,
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
            if (waiterView) {
                Box(Modifier.clip(RoundedCornerShape(50))
                    .background(if (orderCount > 0) Color(0xFFF59E0B) else Color(0xFFE2E8F0))
                    .padding(horizontal = 9.dp, vertical = 3.dp)) {
                    // Locale.ENGLISH keeps a dot as the decimal separator. For example, two orders
                    // worth 1.5 and 2.25 show as "2 · 3.750", while a branch with no orders shows
                    // just "0".
                    Text(
                        if (orderCount > 0) "$orderCount · ${"%.3f".format(Locale.ENGLISH, totalValue)}" else "0",
                        color = if (orderCount > 0) Color.White else Color(0xFF64748B),
                        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}
