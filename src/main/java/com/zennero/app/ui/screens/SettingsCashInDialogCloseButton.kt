/*
 * Renders a button that closes the cash-in dialog by clearing the shared open flag it receives.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsCashInDialogCloseButton(
    private val isCashInDialogOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember { { isCashInDialogOpen.value = false } },
            content = {
                Text("بست")
            }
        )
    }
}
