/*
 * Renders the Connect button that turns a found camera into a configured one. A click builds the
 * camera from the typed fields, then in a coroutine fetches a test picture off the main thread.
 * Only after that succeeds does it add the camera, turn photos on, save the combined configuration
 * and report status. Any exception leaves the camera list unchanged and shows the message in err
 * instead.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.FoundCamera
import com.zennero.app.data.IpCamera
import com.zennero.app.data.MailSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connect button: once the camera has answered with a picture it is added, photos are turned on
 * and the settings are saved.
 */
@Composable
internal fun ConnectButtonContent(
    trying: MutableState<Boolean>,
    err: MutableState<String?>,
    fc: FoundCamera,
    name: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    scope: CoroutineScope,
    cameras: SnapshotStateList<IpCamera>,
    previewPath: MutableState<String?>,
    enabled: MutableState<Boolean>,
    mail: MutableState<MailSettings>,
    previewName: MutableState<String>,
    status: MutableState<String>,
    statusOk: MutableState<Boolean>,
    connecting: MutableState<FoundCamera?>,
) {
    Button(
        onClick =
            remember<() -> Unit>(trying, err, fc, name, user, pass, scope) {
                {
                    trying.value = true
                    err.value = null
                    // A blank name defaults to the next list position, e.g. with 2 cameras it
                    // becomes "Camera 3". The user is trimmed and falls back to "admin", while the
                    // password is passed as typed.
                    val cam =
                        fc
                            .toCamera(
                                name.value.ifBlank { "Camera " + (cameras.size + 1) },
                                user.value.trim().ifBlank { "admin" },
                                pass.value,
                            )
                    scope.launch {
                        try {
                            val jpg =
                                withContext(Dispatchers.IO) {
                                    fetchTestPicture(cam, previewPath)
                                }
                            cameras.add(cam)
                            enabled.value = true
                            // The save follows the add and the enabled change, so the stored
                            // configuration already holds the new camera with photos on.
                            CameraSettingsStore.save(currentConfig(cameras, enabled, mail))
                            previewName.value = cam.name
                            // The size uses integer division, e.g. a 150000-byte picture is
                            // reported as 146 KB.
                            say(
                                status,
                                statusOk,
                                "✅ " + cam.name + " connected and saved (" + (jpg.size / 1024) + " KB picture). Photos are now ON.",
                                true,
                            )
                            connecting.value = null
                        } catch (e: Exception) {
                            err.value = e.message ?: "Could not connect."
                        }
                        // This is reached after both success and a caught failure, so the button
                        // becomes clickable again either way.
                        trying.value = false
                    }
                }
            },
        enabled = !(trying.value) && pass.value.isNotEmpty(),
        colors = ButtonDefaults.buttonColors(containerColor = Blue),
    ) {
        Text("Connect")
    }
}
