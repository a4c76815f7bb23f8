/*
 * Text button that closes the notice dialog by setting its shared open flag to false. It does not
 * change any notice text.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NoticeCancelButtonCopy(private val isNoticeDialogOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { isNoticeDialogOpen.value = false }) {
        }
    }
}
