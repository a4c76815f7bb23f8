/*
 * Draws the Send button of the notice dialog. The button is enabled only while the notice text
 * contains a non-whitespace character, and pressing it passes the text to the view model's
 * sendNoticeToOwner.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

internal class OwnerNoticeSendButton(
    private val viewModel: PosViewModel,
    private val noticeText: MutableState<String>,
    private val isNoticeDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = { onNoticeConfirm() },
            enabled = noticeText.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
        ) {
            Text("Send")
        }
    }

    // Clears the text and closes the dialog only when the notice was accepted.
    private fun onNoticeConfirm() {
        // On a false result nothing changes: the typed text stays and the dialog stays open, so
        // the user can retry without retyping.
        if (viewModel.sendNoticeToOwner(noticeText.value)) {
            // Resetting the text means the dialog starts empty the next time it opens.
            noticeText.value = ""
            isNoticeDialogOpen.value = false
        }
    }
}
