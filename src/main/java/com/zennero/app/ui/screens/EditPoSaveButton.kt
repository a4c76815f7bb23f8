/*
 * Renders a Save button that writes the edit-form fields back into the shared purchase list. Every
 * input is a caller-owned MutableState, so the click handler reads the current text from them, and
 * its writes recompose whatever observes them.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.theme.primaryMaroon

class EditPoSaveButton(
    val itemToEdit: PurchaseItem,
    val editPoName: MutableState<String>,
    val purchaseItems: MutableState<List<PurchaseItem>>,
    val editPoQty: MutableState<String>,
    val editPoUnit: MutableState<String>,
    val editPoBox: MutableState<String>,
    val editPoNotes: MutableState<String>,
    val notificationMsg: MutableState<String?>,
    val editingPurchaseItem: MutableState<PurchaseItem?>
) {
    @Composable
    operator fun invoke() {
        // The lambda is cached per itemToEdit and reads each state's value only when clicked, so
        // it sees the latest typed text without being rebuilt.
        val onClick: () -> Unit = remember(itemToEdit) {
            {
                // A blank name skips both the update and the message, but the edit session is
                // still ended below.
                if (editPoName.value.isNotBlank()) {
                    // Replace the edited item in the list; the name is kept as typed, the other fields are trimmed
                    purchaseItems.value = purchaseItems.value.map { item ->
                        if (item.id == itemToEdit.id) {
                            item.copy(name = editPoName.value, quantity = editPoQty.value.trim(), unit = editPoUnit.value.trim(), box = editPoBox.value.trim(), notes = editPoNotes.value)
                        } else item
                    }
                    notificationMsg.value = "Purchase item '" + editPoName.value + "' updated!"
                }
                editingPurchaseItem.value = null
            }
        }
        Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)) {
            Text(text = "Save", color = Color.White)
        }
    }
}
