/*
 * Draws a Cancel button that closes the notice dialog by setting the shared open flag to false,
 * leaving any typed notice text untouched.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OwnerNoticeCancelButton(
    private val isNoticeDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { isNoticeDialogOpen.value = false }) {
            Text("Cancel")
        }
    }
}
