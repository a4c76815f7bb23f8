/*
 * Draws the server backup card inside a column: a heading, a note, the time of the last backup, an
 * optional status message and two action buttons. PosUiState supplies the timestamp, the busy flag
 * and the message. "Backup Now" calls the view model straight away. "Restore" only sets the shared
 * confirmRestore flag, which ServerBackupCardRestoreButton and ServerBackupCardCancelButton later
 * clear. Both buttons are disabled while serverBackupBusy is true, so no second request can start
 * from this card.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsBackupRestore
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The opt-in is needed because FlowRow below is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ServerBackupCardContent(
    uiState: PosUiState,
    viewModel: PosViewModel,
    confirmRestore: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Server Backup", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(color = borderLight)
        Text(
            "Menu, tables, orders and settings are copied to the RPOS server automatically after every change and every few hours.",
            color = Color.Gray, fontSize = 12.sp
        )
        // Date(long) reads lastServerBackupAt as epoch milliseconds, and 0 or any negative value
        // shows "not yet". Locale.ENGLISH keeps the short month name and the AM/PM marker in
        // English whatever the device locale is.
        val lastServerStamp = if (uiState.lastServerBackupAt > 0L) {
            "Last backup: " + SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date(uiState.lastServerBackupAt))
        } else {
            "Last backup: not yet"
        }
        Text(lastServerStamp, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The status line appears only when the view model has set a message; null hides it.
        uiState.serverBackupMessage?.let {
            Text(it, color = textSecondary, fontSize = 12.sp)
        }
        // FlowRow wraps the second button onto a new line when the card is too narrow for both.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = { viewModel.backupToServerNow() },
                enabled = !uiState.serverBackupBusy,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroonDark)
            ) {
                Icon(Icons.Default.Upload, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // The button is disabled while busy, so the changed label is the only sign that a
                // backup is running.
                Text(
                    if (uiState.serverBackupBusy) "Please wait..." else "Backup Now",
                    fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
            // This button restores nothing itself; it only raises the confirmation flag, and the
            // actual restore waits for ServerBackupCardRestoreButton.
            OutlinedButton(
                onClick = { confirmRestore.value = true },
                enabled = !uiState.serverBackupBusy,
                shape = RoundedCornerShape(8.dp)
            ) {
                Icon(Icons.Default.SettingsBackupRestore, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Restore From Server", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
