/*
 * Builds the camera configuration from the screen's state, sends the test mail on the IO
 * dispatcher and writes a success or failure message into the shared status states. The busy flag
 * is cleared in both cases.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zennero.app.data.IpCamera
import com.zennero.app.data.MailSettings
import com.zennero.app.viewmodel.PosViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends a test e-mail with the current settings and reports the result. */
internal suspend fun runTestEmail(
    cameras: SnapshotStateList<IpCamera>,
    enabled: MutableState<Boolean>,
    mail: MutableState<MailSettings>,
    vm: PosViewModel,
    status: MutableState<String>, statusOk: MutableState<Boolean>, busy: MutableState<Boolean>,
) {
    try {
        val cfg = currentConfig(cameras, enabled, mail)
        // n counts only the pictures actually attached, so it can be lower than the number of
        // enabled cameras.
        val n = withContext(Dispatchers.IO) { sendTestPicturesEmail(cfg, vm) }
        // For example, n = 1 reads "1 picture" and n = 0 or 3 reads "pictures". Recipients are
        // read again from the mail state, not from cfg.
        say(status, statusOk,
            "✅ Test e-mail sent to ${readMail(mail).recipients.joinToString()} " +
                "($n picture${if (n == 1) "" else "s"} attached).", true)
    } catch (e: Exception) {
        say(status, statusOk, "❌ ${e.message}", false)
    }
    // This sits outside the try so busy is reset after success and after any caught Exception.
    setBusy(busy, false)
}
