/*
 * Button that passes the notice text to PosViewModel.sendNoticeToOwner. Only when that call
 * returns true does it clear the text and close the dialog. On false, both states stay as they
 * were.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosViewModel

internal class NoticeSendButtonCopy(private val viewModel: PosViewModel,
    private val noticeText: MutableState<String>,
    private val isNoticeDialogOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The button is disabled while the text is blank or only whitespace, so a click can never
        // submit an empty notice.
        Button(
                onClick = {
                    if (viewModel.sendNoticeToOwner(noticeText.value)) {
                        noticeText.value = ""
                        isNoticeDialogOpen.value = false
                    }
                },
                enabled = noticeText.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) {
        }
    }
}
