/*
 * Loads the saved camera config once, copies it into Compose state, and shows one of four tabs
 * picked by a string key. The camera tab holds the on/off switch, a network search whose results
 * can be joined through a Connect dialog, and the hand-edited camera list. The message and
 * Telegram tabs edit the shared mail settings, and the fingerprint tab hands off to
 * TerminalSettingsBody. The cameras, switch and mail edits reach CameraSettingsStore only when
 * Save turns them into a CameraConfig through currentConfig. The small helpers at the end read or
 * write these state holders, so sibling composables can share the status line, busy flag and
 * preview.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.CameraConfig
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.FoundCamera
import com.zennero.app.data.IpCamera
import com.zennero.app.data.MailSettings
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel

import kotlinx.coroutines.launch

/**
 * The unlocked camera settings: tabs for the cameras, the e-mail and Telegram contacts for their
 * pictures, and the attendance terminals. Edits stay on screen until Save camera settings (a
 * camera joined through Connect is saved at once).
 */
@Suppress("FunctionName")
@Composable
internal fun CameraSettingsBody(
    model: PosViewModel,
) {
    val scope = rememberCoroutineScope()
    // remember keeps the store from being read again on recomposition, so saved is only the
    // starting snapshot and later saves do not refresh it.
    val saved = remember { CameraSettingsStore.load() }
    // The saved cameras are copied into a snapshot list, so adding or removing a camera recomposes
    // the found rows and the editor.
    val cameras = remember { mutableStateListOf<IpCamera>().apply { addAll(saved.cameras) } }
    val enabled = remember { mutableStateOf(saved.enabled) }
    val mail = remember { mutableStateOf(saved.mail) }
    // Shared by the camera and message tabs; an empty or blank value hides the status line.
    val status = remember { mutableStateOf("") }
    val statusOk = remember { mutableStateOf(true) }
    val previewPath = remember { mutableStateOf<String?>(null) }
    val previewName = remember { mutableStateOf("") }
    val tgMessage = remember { mutableStateOf<String?>(null) }
    val tgOk = remember { mutableStateOf(true) }
    val botName = remember { mutableStateOf("") }
    val chatName = remember { mutableStateOf("") }
    // The tab keys: "camera", "message", "telegram", "fingerprint".
    val tab = remember { mutableStateOf("camera") }
    val searching = remember { mutableStateOf(false) }
    // Tells "never searched" apart from "searched and found nothing", so the no-camera warning
    // waits until one search has finished.
    val searchedOnce = remember { mutableStateOf(false) }
    val found = remember { mutableStateListOf<FoundCamera>() }
    // A non-null value opens the Connect dialog for that camera, and setting it back to null
    // closes the dialog.
    val connecting = remember { mutableStateOf<FoundCamera?>(null) }
    // While true, every Connect button is disabled, so only one camera job runs at a time.
    val busy = remember { mutableStateOf(false) }

    // The old results are cleared and searching is set before the launch, so the spinner replaces
    // the Search button at once. The flags are reset only after the suspending search returns.
    fun search() {
        searching.value = true
        found.clear()
        scope.launch {
            // The search gets the found list and both flags, and fills found with the cameras it
            // discovers.
            cameraSettingsBodySearch(scope, found, searching, searchedOnce)
            searching.value = false
            searchedOnce.value = true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The selected tab gets a 2 dp blue border and the others a 1 dp Line border.
        listOf("camera" to "📷 IP Camera", "message" to "✉️ Send Message", "telegram" to "✈️ Telegram", "fingerprint" to "🖐 Fingerprint").forEach { (key, label) ->
            OutlinedButton({ tab.value = key }, shape = RoundedCornerShape(10.dp),
                border = BorderStroke(if (tab.value == key) 2.dp else 1.dp, if (tab.value == key) Blue else Line)) { Text(label) }
        }
    }
    if (tab.value == "camera") {
    Card {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("📷 Photos from the cameras", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text("Keep this OFF if you don't use IP cameras.", color = textSecondary, fontSize = 12.sp)
            }
            // Only the on-screen state changes here; the store is written when Save is pressed.
            Switch(enabled.value, { enabled.value = it })
        }
    }
    Card {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("🔍 Cameras on this network", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Text(
                        if (searching.value) "Searching the Wi-Fi / LAN for cameras\u2026 (about 10 seconds)"
                        else "Press Connect on a camera and type its password. No IP address to type.",
                        color = textSecondary, fontSize = 12.sp,
                    )
                }
                if (searching.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Blue, strokeWidth = 2.dp)
                } else {
                    OutlinedButton(onClick = { search() }, shape = RoundedCornerShape(8.dp)) {
                        Text("🔎 Search", fontWeight = FontWeight.Bold)
                    }
                }
            }
            // The warning shows only when no search is running, at least one search has finished
            // and it found nothing.
            if (!searching.value && searchedOnce.value && found.isEmpty()) {
                Text(
                    "No camera found. Check that the camera has power and its cable is in the same router / switch as this device, then press Search again. You can still add it by hand below.",
                    color = Color(0xFFB45309), fontSize = 12.sp
                )
            }
            found.forEach { f ->
                // A found camera counts as added when a saved camera has its IP or a URL pointing at it.
                val already = cameras.firstOrNull { it.ip == f.ip || Regex("//" + Regex.escape(f.ip) + "(?![0-9])").containsMatchIn(it.url) }
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, Line, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("📷", fontSize = 20.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${f.maker} · ${f.ip}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        if (f.model.isNotBlank()) Text(f.model, color = Color.Gray, fontSize = 11.sp)
                        if (f.problem.isNotBlank()) Text("⚠ ${f.problem}", color = Color(0xFFB45309), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    when {
                        // The branch order matters. A camera with a problem that is not yet added
                        // shows nothing, while an added camera shows Connected even if it reports
                        // a problem.
                        f.problem.isNotBlank() && already == null -> {}
                        already != null -> Text("✅ Connected (${already.name})", color = Color(0xFF047857), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Connect is offered only while fewer than four cameras are in the list,
                        // and at four the row shows no button.
                        cameras.size < 4 -> Button(
                            onClick = { connecting.value = f }, enabled = !busy.value,
                            shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Blue),
                        ) { Text("Connect", fontWeight = FontWeight.Bold) }
                        else -> {}
                    }
                }
            }
        }
    }
    // Gets the same cameras list that the found rows read, so its contents drive the Connected
    // check and the four-camera limit above.
    Card { CameraSettingsBodyContent(cameras, scope, busy, status, statusOk, previewPath, previewName)(this) }
    }
    // The message tab gets cameras and enabled as well as mail, and shares the busy flag and
    // status line with the camera tab.
    if (tab.value == "message") Card { CameraSettingsBodyContent(scope, model, mail, busy, status, statusOk, cameras, enabled) }
    if (tab.value == "telegram") Card {
        // run sets the busy flag, the message text and the ok flag before launching, so the text
        // shows at once. runTelegramJob gets the same holders to report the outcome and clear
        // busy.
        TelegramCardContent(mail.value, { mail.value = it }, busy, tgMessage, tgOk, botName, chatName, scope,
            run = { s, b, m, o, text, job -> b.value = true; m.value = text; o.value = true; s.launch { runTelegramJob(job, m, o, b) } },
            findTelegramId = { m, onChange, bot, chat -> detectTelegramChat(m, onChange, bot, chat) },
            sendTestMessage = { m, bot -> sendTelegramTest(m, bot) })
    }
    // The terminal settings get only the view model and none of this screen's state.
    if (tab.value == "fingerprint") TerminalSettingsBody(model)
    // The terminals keep their own list and Save, so the shared status and Save are hidden there.
    if (tab.value != "fingerprint") {
        // The ok flag picks the colour: green for success, red for failure.
        if (status.value.isNotBlank()) Text(status.value, color = if (statusOk.value) Color(0xFF047857) else Color(0xFFDC2626), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The switch, the cameras and the mail settings, including the Telegram fields edited into
        // mail, are written together, and then the status line reports the save.
        Button({ CameraSettingsStore.save(currentConfig(cameras, enabled, mail)); say(status, statusOk, "✅ Saved.", true) },
            shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Blue)) { Text("Save camera settings") }
    }
    }
    // Connect on a found camera asks for its name and password, then takes a test picture.
    connecting.value?.let { fc ->
        val name = remember(fc) { mutableStateOf("") }
        // Keyed on fc, so picking another found camera starts with blank fields and the user set
        // to admin.
        val user = remember(fc) { mutableStateOf("admin") }
        val pass = remember(fc) { mutableStateOf("") }
        val err = remember(fc) { mutableStateOf<String?>(null) }
        val trying = remember(fc) { mutableStateOf(false) }
        // Tapping outside or pressing back is ignored while a connection attempt is running, so
        // the dialog cannot close mid-attempt.
        AlertDialog(onDismissRequest = { if (!trying.value) connecting.value = null },
            title = { ConnectTitleContent(fc) },
            text = { CameraSettingsFields(name, user, err, pass, trying) },
            confirmButton = { ConnectButtonContent(trying, err, fc, name, user, pass, scope, cameras, previewPath, enabled, mail, previewName, status, statusOk, connecting) },
            dismissButton = { CancelButtonContent(connecting, trying) })
    }
}

/**
 * The text and its success flag are always set together, so the colour always matches the message.
 */
internal fun say(status: MutableState<String>, ok: MutableState<Boolean>, msg: String, okFlag: Boolean) {
    status.value = msg
    ok.value = okFlag
}

/**
 * Lets sibling composables toggle the shared busy flag that disables the Connect buttons.
 */
internal fun setBusy(busy: MutableState<Boolean>, on: Boolean) { busy.value = on }

/**
 * Sets the camera name that goes with the preview path.
 */
internal fun setPreviewName(previewName: MutableState<String>, name: String) { previewName.value = name }

/**
 * Reads the current mail settings from the shared state.
 */
internal fun readMail(mail: MutableState<MailSettings>): MailSettings = mail.value

// toList() takes a copy, so the saved config does not hold the live list.
internal fun currentConfig(cameras: SnapshotStateList<IpCamera>, enabled: MutableState<Boolean>, mail: MutableState<MailSettings>): CameraConfig =
    CameraConfig(enabled.value, cameras.toList(), mail.value)
