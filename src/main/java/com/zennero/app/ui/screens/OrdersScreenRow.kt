/*
 * Lays out the actions for one order: a reprint button always, and an edit button only for unpaid
 * orders. Every effect goes through caller-owned MutableState holders or the edit callback, so
 * this row opens or closes the details view, the reprint prompt and a notification only by writing
 * those values. A paid order with a view model takes the reprint path, and any other case shows a
 * printed notification.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun OrdersScreenRow(
    record: OrderRecord,
    viewModel: PosViewModel?,
    uiStateOpt: State<PosUiState?>?,
    onTriggerEditOrder: (OrderRecord) -> Unit,
    reprintCode: MutableState<String>,
    reprintError: MutableState<String?>,
    viewingOrderDetails: MutableState<OrderRecord?>,
    reprintOrder: MutableState<OrderRecord?>,
    notificationMsg: MutableState<String?>,
    currentLanguage: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = {
                if (record.isPaid && viewModel != null) {
                    // Code and error are reset before either reprint branch, so a prompt never
                    // opens with input or an error left from a previous bill.
                    reprintCode.value = ""
                    reprintError.value = null
                    // If the state holder or its value is null, an empty set is used, which sends
                    // control to the branch that only opens the prompt.
                    val pinOff = uiStateOpt?.value?.pinOff ?: emptySet()
                    if (pinOff.contains("reprint")) {
                        // With "reprint" in pinOff the bill is reprinted at once with an empty
                        // code instead of asking for one; a non-null result sets reprintOrder to
                        // this record, and a null result closes the details view instead.
                        val result = viewModel.reprintPaidBill(record, "")
                        if (result != null) {
                            reprintOrder.value = record
                        } else {
                            viewingOrderDetails.value = null
                        }
                    } else {
                        // Here only reprintOrder is set; entering and checking the code is left to
                        // whatever reads that state.
                        reprintOrder.value = record
                    }
                } else {
                    // Unpaid orders, and any order when viewModel is null, get only this message
                    // and a closed details view; no view model call is made.
                    notificationMsg.value = "🖨️ Receipt & KOT printed for ${record.id}!"
                    viewingOrderDetails.value = null
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
        ) { Text("Reprint Receipts") }

        // The details view is cleared before the record is passed to onTriggerEditOrder.
        if (!record.isPaid) {
            Button(
                onClick = {
                    viewingOrderDetails.value = null
                    onTriggerEditOrder(record)
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
            ) {
                // The icon has no content description because the localized text beside it labels
                // the button.
                Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(Localization.get("Edit Order", currentLanguage))
            }
        }
    }
}
