/*
 * Renders the editable list of IP cameras for the camera settings card, followed by the picture
 * from the last camera test. All state lives in the snapshot list and MutableState holders passed
 * to the constructor, which the caller owns, so every edit made here is visible to the caller at
 * once. Each field edit replaces the camera at its index with a copied IpCamera; that makes the
 * SnapshotStateList report a change and redraws the card. The Test button sets busy and the status
 * line, then launches testCameraPicture in the given scope with the camera and the preview and
 * status holders, while the block at the bottom draws whatever previewPath and previewName hold.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

// Content of the camera settings card: up to four IP cameras with their connection data and a test button.
class CameraSettingsBodyContent(
    private val cameras: SnapshotStateList<com.zennero.app.data.IpCamera>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val statusOk: androidx.compose.runtime.MutableState<Boolean>,
    private val previewPath: androidx.compose.runtime.MutableState<String?>,
    private val previewName: androidx.compose.runtime.MutableState<String>
) {
    /**
     * Because it is an operator, the instance is drawn by calling it like a function with the
     * caller's ColumnScope. Reading cameras, busy, previewPath and previewName in here subscribes
     * this content to them, so it redraws when any of them changes.
     */
    @Composable
    operator fun invoke(bodyScope: ColumnScope) {
        // Children are stacked in this order, 12dp apart: the header row, then either the empty
        // hint or one bordered card per camera, then the test picture.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
        ) {
            // SpaceBetween together with the weighted text column keeps the add button against the
            // end edge of the row.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // Weight gives the text column whatever width the add button leaves, so the long
                // hint wraps instead of pushing the button off the row. With four cameras the
                // button is gone and the text spans the whole row.
                androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                    androidx.compose.material3.Text(
                        "Cameras",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                    androidx.compose.material3.Text(
                        "The camera must be on the same network (Wi-Fi / LAN) as this device. Hikvision cameras need only the IP, user and password.",
                        color = com.zennero.app.ui.theme.TextSecondary,
                        fontSize = 12.sp
                    )
                }
                // The add button disappears once four cameras exist, so the list never grows past
                // four from this screen. The new name counts from the current size, e.g. with two
                // cameras the new one is "Camera 3".
                if (cameras.size < 4) {
                    // The id is "cam_" followed by the current time in milliseconds. Names come
                    // only from the count, so they can repeat: with Camera 1 to Camera 3, removing
                    // Camera 1 and then adding gives a second "Camera 3".
                    androidx.compose.material3.Button(
                        onClick = {
                            cameras.add(com.zennero.app.data.IpCamera(id = "cam_" + System.currentTimeMillis(), name = "Camera " + (cameras.size + 1)))
                        },
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Blue)
                    ) { androidx.compose.material3.Text("+ Add camera") }
                }
            }
            // With no cameras only this hint appears below the header.
            if (cameras.isEmpty()) {
                androidx.compose.material3.Text("No camera yet. Press + Add camera.", color = Color.Gray, fontSize = 12.sp)
            }
            // i and cam are fixed for this pass, so every handler below writes back cameras[i] =
            // cam.copy(...) with one field changed. The copy starts from the value drawn here, and
            // replacing the element instead of mutating it is what lets the list signal the
            // change.
            cameras.forEachIndexed { i, cam ->
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                        .border(1.dp, Line, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
                ) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // The name is cut to its first 30 characters on every change, so a pasted
                        // 40-character name keeps only the first 30.
                        androidx.compose.material3.OutlinedTextField(
                            value = cam.name,
                            onValueChange = { cameras[i] = cam.copy(name = it.take(30)) },
                            modifier = Modifier.weight(1f),
                            label = { androidx.compose.material3.Text("Name") },
                            singleLine = true,
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                        )
                        // The label and the switch sit in their own row, so they stay together
                        // after the weighted name field.
                        androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            androidx.compose.material3.Text("On", fontSize = 12.sp)
                            androidx.compose.foundation.layout.Spacer(Modifier.width(4.dp))
                            // The switch changes only the enabled flag, and the camera's other
                            // fields stay as they are.
                            androidx.compose.material3.Switch(
                                checked = cam.enabled,
                                onCheckedChange = { cameras[i] = cam.copy(enabled = it) }
                            )
                        }
                    }
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.Top
                    ) {
                        // Any brand other than "url" or "ezviz", including an empty or unknown
                        // value, counts as Hikvision, so that button is highlighted by default.
                        val kindUrl = cam.brand == "url"
                        val kindEzviz = cam.brand == "ezviz"
                        val kindHik = !kindUrl && !kindEzviz
                        // Each brand button writes one lowercase brand value. The current brand
                        // gets a 2dp blue border and the others a 1dp border in the Line colour,
                        // so exactly one of the three is highlighted.
                        androidx.compose.material3.OutlinedButton(
                            onClick = { cameras[i] = cam.copy(brand = "hikvision") },
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            border = androidx.compose.foundation.BorderStroke(
                                if (kindHik) 2.dp else 1.dp,
                                if (kindHik) Blue else Line
                            )
                        ) { androidx.compose.material3.Text("Hikvision / ONVIF") }
                        androidx.compose.material3.OutlinedButton(
                            onClick = { cameras[i] = cam.copy(brand = "ezviz") },
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            border = androidx.compose.foundation.BorderStroke(
                                if (kindEzviz) 2.dp else 1.dp,
                                if (kindEzviz) Blue else Line
                            )
                        ) { androidx.compose.material3.Text("Ezviz") }
                        androidx.compose.material3.OutlinedButton(
                            onClick = { cameras[i] = cam.copy(brand = "url") },
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            border = androidx.compose.foundation.BorderStroke(
                                if (kindUrl) 2.dp else 1.dp,
                                if (kindUrl) Blue else Line
                            )
                        ) { androidx.compose.material3.Text("URL") }
                    }
                    // URL cameras show only the snapshot URL in place of IP and port. Their ip and
                    // port values stay on the camera untouched, and user and password are still
                    // shown for every kind.
                    if (cam.brand == "url") {
                        // The URL is trimmed on every change, so leading or trailing spaces that
                        // are typed or pasted are dropped at once.
                        androidx.compose.material3.OutlinedTextField(
                            value = cam.url,
                            onValueChange = { cameras[i] = cam.copy(url = it.trim()) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { androidx.compose.material3.Text("Snapshot URL") },
                            singleLine = true,
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                        )
                    } else {
                        // Ezviz uses the same IP and port fields as Hikvision and only adds the
                        // setup hint.
                        if (cam.brand == "ezviz") {
                            androidx.compose.material3.Text(
                                "Ezviz: in the Ezviz app switch ONVIF on for this camera (Settings > Network / LAN live view). User is admin; the password is the verification code printed on the camera label. The port is usually 80 (some models 8000 or 8080).",
                                color = com.zennero.app.ui.theme.TextSecondary,
                                fontSize = 11.sp
                            )
                        }
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.Top
                        ) {
                            // The IP is trimmed the same way as the URL, so an address pasted with
                            // surrounding spaces is stored without them. The characters in between
                            // are not checked.
                            androidx.compose.material3.OutlinedTextField(
                                value = cam.ip,
                                onValueChange = { cameras[i] = cam.copy(ip = it.trim()) },
                                modifier = Modifier.weight(2f),
                                label = { androidx.compose.material3.Text("IP address") },
                                placeholder = { androidx.compose.material3.Text("192.168.1.x") },
                                singleLine = true,
                                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                            )
                            // Only digits are kept, at most five of them, and then parsed. When
                            // nothing parses, the port becomes 80. For example, "80a81" gives 8081
                            // and "123456" gives 12345. Clearing the field stores 80, so the field
                            // shows 80 again instead of staying empty.
                            androidx.compose.material3.OutlinedTextField(
                                value = cam.port.toString(),
                                onValueChange = { v -> cameras[i] = cam.copy(port = v.filter { it.isDigit() }.take(5).toIntOrNull() ?: 80) },
                                modifier = Modifier.weight(1f),
                                label = { androidx.compose.material3.Text("Port") },
                                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                                singleLine = true,
                                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                            )
                        }
                    }
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.Top
                    ) {
                        // User and password are stored exactly as typed, without the trimming
                        // applied to the IP and the URL.
                        androidx.compose.material3.OutlinedTextField(
                            value = cam.user,
                            onValueChange = { cameras[i] = cam.copy(user = it) },
                            modifier = Modifier.weight(1f),
                            label = { androidx.compose.material3.Text("User") },
                            singleLine = true,
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                        )
                        // PasswordVisualTransformation only masks the characters on screen; the
                        // camera still holds the text exactly as it was typed.
                        androidx.compose.material3.OutlinedTextField(
                            value = cam.password,
                            onValueChange = { cameras[i] = cam.copy(password = it) },
                            modifier = Modifier.weight(1f),
                            label = { androidx.compose.material3.Text("Password") },
                            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                            singleLine = true,
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
                        )
                    }
                    // Test passes the camera value from this pass, including edits not yet stored
                    // anywhere else, and hands busy to testCameraPicture. Nothing in this class
                    // sets busy back to false.
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.Top
                    ) {
                        // busy is set before the coroutine starts, so every camera's Test button
                        // is disabled at once and a second test cannot be started while one runs.
                        // The status line is written immediately so feedback appears before the
                        // test routine does any work.
                        androidx.compose.material3.OutlinedButton(
                            onClick = {
                                busy.value = true
                                say(status, statusOk, "Taking a test picture from " + cam.name + "\u2026", true)
                                scope.launch { testCameraPicture(cam, previewPath, previewName, status, statusOk, busy) }
                            },
                            enabled = !busy.value,
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
                        ) { androidx.compose.material3.Text("Test") }
                        // Remove is not tied to busy, so a camera can be removed while its test is
                        // still running.
                        androidx.compose.material3.OutlinedButton(
                            onClick = { cameras.removeAt(i) },
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
                        ) { androidx.compose.material3.Text("Remove") }
                    }
                }
            }
            // The state value is read once into a local so the null check smart-casts; a
            // MutableState property cannot be smart-cast directly.
            val shownPath = previewPath.value
            // The preview sits below all camera cards and stays as long as previewPath holds a
            // path. It belongs to whichever camera was tested last, not necessarily the card being
            // edited.
            if (shownPath != null) {
                // If the bitmap cannot be loaded from the path, neither the caption nor the image
                // is shown.
                val pr = com.zennero.app.data.rememberLogoBitmap(shownPath)
                if (pr != null) {
                    androidx.compose.material3.Text("Last test picture: " + previewName.value, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The picture spans the full width but is capped at 240dp tall.
                    // ContentScale.Fit scales it to meet both limits without cropping and keeps
                    // its aspect ratio, so a wide frame ends up shorter than 240dp.
                    androidx.compose.foundation.Image(
                        bitmap = pr,
                        contentDescription = "Camera test picture",
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp)),
                        contentScale = androidx.compose.ui.layout.ContentScale.Fit
                    )
                }
            }
        }
    }
}
