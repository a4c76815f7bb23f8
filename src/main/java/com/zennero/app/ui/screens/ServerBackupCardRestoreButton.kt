/*
 * Confirms the restore by clearing confirmRestore before it calls
 * viewModel.restoreFromServerBackup, so the prompt closes at the same time the restore is
 * requested.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun ServerBackupCardRestoreButton(
    viewModel: PosViewModel,
    confirmRestore: MutableState<Boolean>
) {
    // The flag is reset first, so the prompt is already dismissed when control passes to the view
    // model.
    Button(
        onClick = {
            confirmRestore.value = false
            viewModel.restoreFromServerBackup()
        },
        colors = ButtonDefaults.buttonColors(containerColor = primaryMaroonDark)
    ) { Text("Replace", fontSize = 12.sp) }
}
