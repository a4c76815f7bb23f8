/*
 * Turns the dialog's text-field states into a PurchaseItem, appends it to the shared purchase
 * list, posts a notification and clears the fields. All state belongs to the caller, so every
 * write here reaches the screens that read it. The dialog closes on every click, even when a blank
 * name means nothing is added.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.theme.primaryMaroon

// Confirm button of the add-purchase dialog: adds the entered item (if named) and closes the dialog.
@Composable
internal fun SettingsScreenAddPurchaseButton(
    newPoName: MutableState<String>,
    newPoNotes: MutableState<String>,
    newPoQty: MutableState<String>,
    newPoUnit: MutableState<String>,
    newPoBox: MutableState<String>,
    purchaseItems: MutableState<List<PurchaseItem>>,
    notificationMsg: MutableState<String?>,
    isAddPurchaseDialogOpen: MutableState<Boolean>
) {
    Button(
        onClick = {
            if (newPoName.value.isNotBlank()) {
                // Quantity, unit and box are kept as trimmed strings with no number check.
                val newItem = PurchaseItem(
                    id = "po_${System.currentTimeMillis()}",
                    name = newPoName.value,
                    notes = newPoNotes.value,
                    quantity = newPoQty.value.trim(),
                    unit = newPoUnit.value.trim(),
                    box = newPoBox.value.trim()
                )
                // Assigning a new list, rather than changing the old one, is what lets Compose
                // notice the update.
                purchaseItems.value = purchaseItems.value + newItem
                // The name is read here before it is cleared below, so the message keeps the
                // entered text.
                notificationMsg.value = "Purchase item '${newPoName.value}' added!"
                // Reset input fields
                newPoName.value = ""
                newPoQty.value = ""
                newPoUnit.value = ""
                newPoBox.value = ""
                newPoNotes.value = ""
            }
            isAddPurchaseDialogOpen.value = false
        },
        colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
    ) {
        Text("Add", color = Color.White)
    }
}
