/*
 * Renders the dialog's Add button, which works on field states owned by the caller. A click reads
 * the four field states and, if the name is not blank, appends a new PurchaseItem to the shared
 * list, posts a notification and clears the name, quantity and notes. The dialog closes on every
 * click, so a blank name closes it and adds nothing.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

internal class AddPurchaseItemButton(
    private val newPoQty: MutableState<String>,
    private val newPoName: MutableState<String>,
    private val newPoUnit: MutableState<String>,
    private val newPoNotes: MutableState<String>,
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val notificationMsg: MutableState<String>,
    private val isAddPurchaseDialogOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                // An unparsable quantity falls back to 1.0.
                val parsedQty = newPoQty.value.toDoubleOrNull() ?: 1.0
                if (newPoName.value.isNotBlank()) {
                    // The id comes from the click time in milliseconds. The quantity is stored as
                    // the parsed Double's string, so "3" becomes "3.0". A blank unit becomes
                    // "pcs".
                    val item =
                        PurchaseItem(
                            id = "po_" + System.currentTimeMillis(),
                            name = newPoName.value,
                            qty = parsedQty.toString(),
                            unit = newPoUnit.value.ifBlank {
                                "pcs"
                            },
                            notes = newPoNotes.value,
                        )
                    // plus builds a new list, and assigning it replaces the state value so that
                    // readers of the list recompose.
                    purchaseItems.value = purchaseItems.value.plus(item)
                    notificationMsg.value = "Purchase item '" + newPoName.value + "' added!"
                    // The unit is not reset here, so the last unit typed carries over to the next
                    // item.
                    newPoName.value = ""
                    newPoQty.value = ""
                    newPoNotes.value = ""
                }
                isAddPurchaseDialogOpen.value = false
            },
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        ) {
            Text("Add")
        }
    }
}
