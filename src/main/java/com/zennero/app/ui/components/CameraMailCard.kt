/*
 * Renders the mail part of the camera settings body: an address field and a button that sends a
 * test e-mail. All state is passed in as MutableState holders owned by the caller, so edits here
 * are seen wherever those holders are read. The button marks the work busy, shows a pending
 * message through say, then launches runTestEmail in the given coroutine scope.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.IpCamera
import com.zennero.app.data.MailSettings
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.CameraSettingsBodyContent(
    scope: kotlinx.coroutines.CoroutineScope,
    model: PosViewModel,
    mail: MutableState<MailSettings>,
    busy: MutableState<Boolean>,
    testMsg: MutableState<String>,
    testOk: MutableState<Boolean>,
    cameras: SnapshotStateList<IpCamera>,
    enabled: MutableState<Boolean>
) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("✉️ Send the pictures to this e-mail", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text("Just type the e-mail address. The mail is sent by the RPOS server, so there is nothing else to set up and no mail password to keep here.",
                    fontSize = 12.sp, color = TextSecondary)
                // Each keystroke stores a copy of the MailSettings with only `to` replaced, so the
                // other settings fields keep their values.
                OutlinedTextField(mail.value.to, { mail.value = mail.value.copy(to = it) },
                    label = { Text("QUESTION: e-mail to this address") }, singleLine = true,
                    shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth())
                // busy is set before launching, so the button, enabled only while busy is false,
                // is disabled on the next recomposition and a second tap cannot start a parallel
                // test.
                OutlinedButton(onClick = {
                    busy.value = true; say(testMsg, testOk, "Sending a test e-mail…", true)
                    scope.launch {
                        // Gets every shared state, including busy and the message holders, so
                        // runTestEmail can report its outcome through them.
                        runTestEmail(cameras, enabled, mail, model, testMsg, testOk, busy)
                    }
                }, enabled = !busy.value, shape = RoundedCornerShape(8.dp)) { Text("Send test e-mail") }
            }
}
