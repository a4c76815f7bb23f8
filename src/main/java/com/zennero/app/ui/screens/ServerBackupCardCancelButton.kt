/*
 * Dismisses the restore prompt by setting confirmRestore back to false without touching the view
 * model, so no restore is started.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text

@Composable
internal fun ServerBackupCardCancelButton(confirmRestore: MutableState<Boolean>) {
    TextButton(onClick = { confirmRestore.value = false }) { Text("Cancel", fontSize = 12.sp) }
}
