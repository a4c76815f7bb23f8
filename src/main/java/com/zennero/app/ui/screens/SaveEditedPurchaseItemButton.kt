/*
 * Saves an in-progress purchase item edit: when the edited name is not blank, it copies the name,
 * quantity, unit and notes onto the list entry whose id matches itemToEdit and posts a notice.
 * editingPurchaseItem is cleared either way, so a blank name closes the editor without saving
 * anything.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

@Composable
internal fun SaveEditedPurchaseItemButton(
    itemToEdit: PurchaseItem,
    editPoName: MutableState<String>,
    purchaseItems: MutableState<List<PurchaseItem>>,
    editPoQty: MutableState<String>,
    editPoUnit: MutableState<String>,
    editPoNotes: MutableState<String>,
    notificationMsg: MutableState<String?>,
    editingPurchaseItem: MutableState<PurchaseItem?>
) {
    Button(
        onClick = {
            if (editPoName.value.isNotBlank()) {
                // Mapping to a new list assigns a fresh value to the state, which Compose
                // observes; entries with other ids pass through unchanged.
                purchaseItems.value = purchaseItems.value.map {
                    if (it.id == itemToEdit.id) it.copy(name = editPoName.value, qty = editPoQty.value, unit = editPoUnit.value, notes = editPoNotes.value) else it
                }
                notificationMsg.value = "Purchase item '${editPoName.value}' updated!"
            }
            editingPurchaseItem.value = null
        },
        colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
    ) {
        Text("Save")
    }
}
