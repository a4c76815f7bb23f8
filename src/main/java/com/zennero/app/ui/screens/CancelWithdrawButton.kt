/*
 * Renders the withdrawal dialog's Cancel button, which closes the dialog by clearing the shared
 * open flag and leaves all entered field values unchanged.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CancelWithdrawButton(isWithdrawDialogOpen: MutableState<Boolean>) {
    TextButton(
        onClick = { isWithdrawDialogOpen.value = false }
    ) {
        Text(text = "Cancel", color = androidx.compose.ui.graphics.Color.Gray)
    }
}
