/*
 * Fetches one JPEG from each enabled camera, then sends them with a fixed subject and note through
 * ServerMail and returns the picture count. A camera whose fetch throws is skipped silently, so
 * the mail still goes out, even with zero attachments.
 */
package com.zennero.app.ui.components

import com.zennero.app.data.AppPaths
import com.zennero.app.data.CameraConfig
import com.zennero.app.data.CameraSnapshot
import com.zennero.app.data.ServerMail
import com.zennero.app.viewmodel.PosViewModel

/** Snap every enabled camera once and e-mail those pictures + a plain note. */
internal suspend fun sendTestPicturesEmail(cfg: CameraConfig, vm: PosViewModel): Int {
    val attachments = mutableListOf<Pair<String, ByteArray>>()
    for (cam in cfg.cameras.filter { it.enabled }) {
        try { attachments += "test_${cam.name}.jpg" to CameraSnapshot.fetch(cam) } catch (_: Exception) {}
    }
    // The sender is the view model's saved email, and the device is reported as "android" when
    // AppPaths.dataRoot is set, otherwise "pc".
    ServerMail.send(
        email = vm.uiState.value.savedEmail,
        device = if (AppPaths.dataRoot != null) "android" else "pc",
        to = cfg.mail.recipients,
        subject = "RPOS test e-mail",
        text = "This is a test from your POS. Pictures attached: ${attachments.size}.",
        pictures = attachments,
    )
    return attachments.size
}
