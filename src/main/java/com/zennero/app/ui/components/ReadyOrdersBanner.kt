/*
 * Shows a green banner summarising the orders whose ids are in state.readyAlerts, and opens a
 * popup with one card per alert. Each id is matched against state.ordersList, so the order number,
 * source, total and items always come from the current order records. The only changes go back
 * through PosViewModel: dismissReadyAlert for one alert or dismissReadyAlerts for all of them.
 * Whether the popup is open is kept in local Compose state and is never stored in the view model.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * The same green is used for the banner background, the dialog title and each dismiss button.
 */
private val ReadyGreen = Color(0xFF16A34A)

/** Human-friendly order number: the saved orderNo, else daily id, else the id's part after the last '-'. */
internal fun readyNo(o: OrderRecord, state: PosUiState): String =
    o.orderNo.ifBlank { dailyOrderNo(o.id, state.ordersList.map { it.id }) }.ifBlank { o.id.substringAfterLast('-') }

/**
 * Banner listing the orders that are ready. Tapping it opens a details popup
 * (order no + source + items). Each order can be dismissed individually, or all
 * at once when several are ready.
 */
@Composable
fun ReadyOrdersBanner(state: PosUiState, viewModel: PosViewModel) {
    // This remember runs before the early return, so the flag keeps its slot and survives across
    // recompositions even while no alerts are shown.
    var showDetails by remember { mutableStateOf(false) }
    // Setting the flag to false when the list empties means the popup starts closed when a new
    // alert arrives, instead of reopening on its own.
    if (state.readyAlerts.isEmpty()) {
        showDetails = false
        return
    }

    // Resolve the alert ids to live order records (keeps order-number/items up to date).
    val orders = state.readyAlerts.mapNotNull { id -> state.ordersList.find { it.id == id } }
    // mapNotNull drops alert ids that have no matching order, so the banner can name fewer orders
    // than there are alerts. For example, two resolved orders numbered 12 and 13 give "#12
    // <source>, #13 <source>" between the fixed prefix and suffix.
    val summary = buildString {
        append("🔔 READY — take it: ")
        append(orders.joinToString(", ") { "#${readyNo(it, state)} ${it.source}" })
        append("   (tap to view)")
    }
    // clickable comes before padding in the modifier chain, so taps inside the padded area also
    // open the details.
    Text(
        text = summary,
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().background(ReadyGreen)
            .clickable { showDetails = true }
            .padding(horizontal = 12.dp, vertical = 10.dp)
    )

    // The dialog is redrawn from state on every recomposition, so its cards disappear as the view
    // model removes alerts.
    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            title = { Text("🔔 TAKE ORDER — READY", fontWeight = FontWeight.ExtraBold, color = ReadyGreen) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The loop runs over readyAlerts, not over the resolved orders, so an alert
                    // with no matching order still gets a card and a button to clear it.
                    state.readyAlerts.forEach { id ->
                        val o = orders.find { it.id == id }
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .background(Color(0xFFF0FDF4), RoundedCornerShape(10.dp))
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // A card with no matching order shows only a generic label above its
                            // button.
                            if (o == null) {
                                Text("Order", fontWeight = FontWeight.Bold)
                            } else {
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        "#${readyNo(o, state)}  ${o.source}",
                                        color = Color(0xFF166534), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f)
                                    )
                                    // totalAmount is shown exactly as stored, with no formatting.
                                    Text(o.totalAmount, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                }
                                if (o.servedBy.isNotBlank()) {
                                    Text(o.servedBy, fontSize = 12.sp, color = Color(0xFF6B7280))
                                }
                                // Lines with a quantity of zero or less are hidden. If no line is
                                // left, the stored itemsSummary text is shown instead.
                                val lines = o.itemsList.filter { it.quantity > 0 }
                                if (lines.isEmpty()) {
                                    Text(o.itemsSummary, fontSize = 14.sp)
                                } else {
                                    lines.forEach { it ->
                                        Text("${it.quantity} × ${it.name}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                        if (it.notes.isNotBlank()) {
                                            // The leading spaces indent the note under its item
                                            // line.
                                            Text("   ${it.notes}", fontSize = 12.sp, color = Color(0xFFB45309))
                                        }
                                    }
                                }
                            }
                            // Dismissing one order leaves the dialog open. When the last alert is
                            // removed, the empty-list check above closes it.
                            Button(
                                onClick = { viewModel.dismissReadyAlert(id) },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(containerColor = ReadyGreen)
                            ) { Text("✓ GIVEN TO CUSTOMER") }
                        }
                    }
                }
            },
            confirmButton = {
                if (state.readyAlerts.size > 1) {
                    // This button only appears when more than one order is ready, and it closes
                    // the dialog directly.
                    TextButton(onClick = { viewModel.dismissReadyAlerts(); showDetails = false }) { Text("Dismiss all") }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDetails = false }) { Text("Close") }
            }
        )
    }
}
