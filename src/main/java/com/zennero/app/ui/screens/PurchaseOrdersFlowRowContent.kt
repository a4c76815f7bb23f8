/*
 * Renders the header of the purchase-orders screen inside a caller's FlowRow: a title with the
 * total item count, a hint giving how many items are selected, and then a nested flow of action
 * controls. The class only holds state handles supplied by its caller and reads them during
 * composition, so the counts update whenever purchaseItems changes. It passes the same handles
 * unchanged to PurchaseOrderActions.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosUiState

internal class PurchaseOrdersFlowRowContent(
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val uiState: State<PosUiState>,
    private val notificationMsg: MutableState<String?>,
    private val isAddPurchaseDialogOpen: MutableState<Boolean>,
) {
    /**
     * Because this is an extension on FlowRowScope, it can only be called inside a FlowRow, and
     * the Column and the inner FlowRow become two items of that outer row.
     */
    @Composable
    fun FlowRowScope.Content() {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Only selected items are counted, so with 5 items of which 2 are selected,
                    // the title shows (5) and the hint shows 2 added.
                    val addedCount = purchaseItems.value.count { it.isSelected }
                    Text("Store & Kitchen Purchase Orders (${purchaseItems.value.size})", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Add items to the order ($addedCount added). The PDF on the right is what goes to WhatsApp.", color = Color.Gray, fontSize = 12.sp)
                }
                val screenInfo = LocalScreenInfo.current
                // On phones the inner row fills the full width, which pushes it onto its own line
                // below the header; on other screens it sizes to its content and can sit beside
                // the header.
                FlowRow(
                    modifier = if (screenInfo.isPhone) Modifier.fillMaxWidth() else Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    PurchaseOrderActions(uiState, purchaseItems, notificationMsg, isAddPurchaseDialogOpen)
                }

    }
}
