/*
 * Closes the add-purchase dialog by setting the shared open flag to false, without clearing any
 * entered field values.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismiss button of the add-purchase dialog.
@Composable
internal fun SettingsScreenCancelButton(isAddPurchaseDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { isAddPurchaseDialogOpen.value = false }) {
        Text("Cancel")
    }
}
