/*
 * Shows and edits the list of addresses that receive a report's PDF, and lets the user send a
 * test. Every value lives in state holders the caller passes in, so the panel only changes that
 * state. Nothing here saves the list, which is why each add or remove note tells the user to tap
 * Save. Adding checks the typed text before appending it, tapping a chip removes that address, and
 * the test button calls BossMail.sendTest and shows the reply. Each action writes note and
 * noteIsError together, and those two values decide the text and colour of the message at the
 * bottom.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.BossMail
import com.zennero.app.data.CameraConfig
import com.zennero.app.data.sendTest
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState

/**
 * Manage the list of addresses that receive a report's PDF and send a test.
 * [where] names whose reports these are.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReportMailPanelContent(
    where: String,
    addresses: SnapshotStateList<String>,
    note: MutableState<String?>,
    noteIsError: MutableState<Boolean>,
    newAddress: MutableState<String>,
    saved: CameraConfig,
    uiState: PosUiState,
    sending: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("📧 Report e-mail", fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold)
        Text("The reports of $where (orders report, cash in / out, purchase orders " +
            "- PDF) go to Telegram when it is connected (Settings > IP Cameras > " +
            "Telegram), otherwise to the address(es) below. If Telegram fails, the " +
            "e-mail is the back-up.",
            color = textSecondary, fontSize = 12.sp)

        // This warning appears only when the list is empty. The test button can still be enabled
        // then if Telegram is ready.
        if (addresses.isEmpty()) {
            Text("No address yet. Add one below.", color = Color(0xFFB45309),
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every chip has selected set to true, so all of them look active. Tapping one removes
            // that address by value, which matches exactly one entry because Add refuses
            // duplicates.
            addresses.forEach { a ->
                FilterChip(selected = true,
                    onClick = {           // tapping a chip removes it
                        addresses.remove(a)
                        note.value = "Removed $a - tap Save to keep the change."
                        noteIsError.value = false
                    },
                    label = { Text("$a  ✕") })
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newAddress.value,
                onValueChange = { newAddress.value = it; note.value = null },
                modifier = Modifier.weight(1f),
                label = { Text("name@example.com") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryMaroon))
            Button(
                onClick = {
                    val v = newAddress.value.trim()
                    if (v.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                        if (v in addresses) {
                            note.value = "$v is already on the list."
                            noteIsError.value = true
                        } else {
                            addresses += v
                            // The field is cleared only on success, so rejected text stays in
                            // place to be corrected.
                            newAddress.value = ""
                            note.value =
                                "Added $v - tap Save to keep it."
                            noteIsError.value = false
                        }
                    } else {
                        note.value = "$v is not a valid address."
                        noteIsError.value = true
                    }
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) { Text("+ Add") }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The button is enabled when there is an address or Telegram is ready, and not while a
            // send is running. Setting sending to true first keeps it disabled until the callback
            // clears the flag. The test sends to uiState.savedEmail, not to the addresses in this
            // list.
            Button(
                onClick = {
                    sending.value = true
                    note.value = "Sending..."
                    noteIsError.value = false
                    BossMail.sendTest(uiState.savedEmail, uiState.invoiceName) { r ->
                        sending.value = false
                        note.value = r
                        // The reply is shown as an error only when it begins with "⚠" or "No ".
                        // For example, a reply starting "No address" shows red and any other reply
                        // shows green.
                        noteIsError.value = r.startsWith("⚠") || r.startsWith("No ")
                    }
                },
                enabled = (addresses.isNotEmpty() || saved.mail.telegramReady) && !sending.value,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0F766E))
            ) {
                Icon(Icons.Default.Info, contentDescription = null,
                    modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                // The label follows telegramReady, the same flag that, per the panel text, sends
                // reports to Telegram before e-mail.
                Text(if (saved.mail.telegramReady) "Send test via Telegram" else "Send test e-mail")
            }
            Text("Check the inbox (and the spam folder).",
                color = textSecondary, fontSize = 11.sp)
        }

        // The message shows only when note is not null. It is red when noteIsError is set and
        // green otherwise.
        note.value?.let { n ->
            Text(n,
                color = if (noteIsError.value) Color(0xFFB91C1C) else Color(0xFF15803D),
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
