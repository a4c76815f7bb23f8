/*
 * Cancel button for the withdraw dialog; it only sets the shared open flag to false and leaves
 * typed fields unchanged.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SettingsWithdrawDismissButton(isWithdrawDialogOpen: MutableState<Boolean>) {
    TextButton(onClick = { isWithdrawDialogOpen.value = false }) {
        Text("Cancel")
    }
}
