/*
 * Builds an admin-gated settings screen with tabs for IP cameras, a message note, Telegram and a
 * fingerprint terminal. CameraSettingsPanel shows a password card until the entry matches the
 * saved password or passes the view model's master check, then hands over to CameraSettingsBody.
 * The body loads a CameraConfig once from CameraSettingsStore into local Compose state, edits that
 * state across tabs and writes it back only when Save is pressed. Cameras are added from a network
 * search run on first display, through a per-camera dialog, or by typing an IP. TelegramCard edits
 * its own copy of the token and chat ID and passes a changed MailSettings up through a callback.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.CameraConfig
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.FoundCamera
import com.zennero.app.data.IpCamera
import com.zennero.app.data.MailSettings
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.textDim
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

import kotlinx.coroutines.launch

@Composable
fun CameraSettingsPanel(viewModel: PosViewModel, uiState: PosUiState) {
    // The unlock lives only in this composition's remembered state, so it is not stored anywhere
    // and the password card returns whenever the panel is composed afresh.
    var unlocked by remember { mutableStateOf(false) }
    if (!unlocked) {
        // pin and pinErr are remembered inside the locked branch, so they leave composition once
        // the panel unlocks.
        var pin by remember { mutableStateOf("") }
        var pinErr by remember { mutableStateOf<String?>(null) }
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(2.dp)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Admin password (master password to open Settings)", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
                OutlinedTextField(pin, { pin = it }, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
                // Two ways to unlock: the saved password, when it is not blank after trimming,
                // must equal the trimmed entry; otherwise checkMasterPin decides. A blank saved
                // password therefore never matches, even against a blank entry, and only the
                // master check can open the panel.
                OutlinedButton({ if ((uiState.savedPassword.trim().isNotEmpty() && pin.trim() == uiState.savedPassword.trim()) || viewModel.checkMasterPin(pin)) unlocked = true else pinErr = "Wrong admin password." }) { Text("Unlock") }
                pinErr?.let { Text(it, fontSize = 12.sp, color = Color(0xFFDC2626)) }
            }
        }
        // The early return keeps CameraSettingsBody out of composition, so its settings load and
        // network search run only after unlocking.
        return
    }
    CameraSettingsBody(viewModel)
}

/**
 * Holds the editable camera config and every tab. Edits stay local until Save, which writes
 * enabled, the camera list and mail together, whichever tab is showing.
 */
@Composable
private fun CameraSettingsBody(model: PosViewModel) {
    val scope = rememberCoroutineScope()
    // remember with no key loads the stored config once per composition; later changes in the
    // store are not picked up while the body stays on screen.
    val saved = remember { CameraSettingsStore.load() }
    var enabled by remember { mutableStateOf(saved.enabled) }
    // A snapshot state list, so adding, removing or replacing an entry recomposes the camera rows.
    val cams = remember { mutableStateListOf<IpCamera>().apply { addAll(saved.cameras) } }
    var mail by remember { mutableStateOf(saved.mail) }
    var status by remember { mutableStateOf<String?>(null) }
    var statusOk by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var manualErr by remember { mutableStateOf<String?>(null) }
    var manualIp by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf("camera") }

    // Sets the message and its colour together, so a green success never keeps a red state from an
    // earlier message.
    fun say(msg: String, ok: Boolean) {
        status = msg
        statusOk = ok
    }

    // Copies the list with toList so the saved config does not share the live state list.
    fun current(): CameraConfig = CameraConfig(enabled, cams.toList(), mail)

    val found = remember { mutableStateListOf<FoundCamera>() }
    var searching by remember { mutableStateOf(false) }
    var searched by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<FoundCamera?>(null) }

    // Scans the network once at a time; results land in found.
    fun search() {
        // The searching flag keeps a second tap from starting an overlapping scan while one is
        // running.
        if (searching) return
        searching = true
        // Old results are cleared before the scan starts, so the list is empty while searching and
        // shows only the latest scan's results.
        found.clear()
        scope.launch {
            // Results are added in one step once discoverRtspCameras returns; searched then lets
            // the empty-result message show.
            found += discoverRtspCameras()
            searched = true
            searching = false
        }
    }

    // The Unit key runs the first search once when the body enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { search() }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair is a tab key and its button label; the key drives which sections below are
            // shown.
            listOf("camera" to "📷 IP Camera", "message" to "✉️ Send Message", "telegram" to "✈️ Telegram", "fingerprint" to "🖐 Fingerprint").forEach { (key, label) ->
                OutlinedButton({ tab = key }, shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = if (tab == key) Color(0xFFEEF2FF) else cardSurface),
                    border = BorderStroke(if (tab == key) 2.dp else 1.dp, if (tab == key) Blue else Line)) { Text(label) }
            }
        }

        // Everything from here to the matching closing brace, including the add-by-IP card and the
        // edit dialog, shows only on the camera tab.
        if (tab == "camera") {
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(2.dp)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("📷 IP Camera", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                        Text("Keep this OFF if you don't use IP cameras.", fontSize = 11.sp, color = textSecondary)
                    }
                    // The switch changes only local state; it is stored when Save is pressed.
                    Switch(enabled, { enabled = it })
                }
            }
        }
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(2.dp)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Cameras on this network", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                if (cams.isEmpty()) Text("No camera added yet — tap Search then Use this", fontSize = 11.sp, color = textDim)
                // Rows are indexed by list position, so Remove and the checkbox act on the entry
                // at that index.
                cams.forEachIndexed { i, c ->
                    // Number the photos when several ticked cameras send for the same event.
                    val pics = cams.count { it.res == c.res && it.act && c.act }
                    // The ordinal counts ticked cameras with the same res up to and including this
                    // one. Example: A(Refund, ticked), B(Cash In, ticked), C(Refund, ticked) gives
                    // C pics 2 and an ordinal of 2 (A and C), so "picture 2 of 2"; B alone gives
                    // no tag. An unticked camera has pics 0 and no tag, and cameras with no res
                    // chosen group together because null equals null.
                    val tag = if (pics > 1) " · picture ${cams.subList(0, i + 1).count { it.res == c.res && it.act }} of $pics" else ""
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The entry is replaced with a copy rather than changed in place, so the
                        // state list sees the change and recomposes.
                        Checkbox(c.act, { v -> cams[i] = c.copy(act = v) })
                        Column(Modifier.weight(1f)) {
                            Text("${c.name} – ${c.ip}$tag", fontSize = 13.sp, color = textPrimary)
                            Text("Send photo for: " + c.res, fontSize = 11.sp, color = textDim)
                        }
                        OutlinedButton({ cams.removeAt(i) }) { Text("Remove") }
                    }
                }
                // While a search runs the button stays enabled, but search() returns at once; only
                // the label changes.
                OutlinedButton({ search() }, enabled = !busy) { Text(if (searching) "🔍 Searching…" else "🔍 Search / add cameras on this network") }
                if (found.isNotEmpty()) {
                    Text("Found on network — tap one to use it", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    found.forEach { fc ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${fc.ip}:${fc.port}", fontSize = 13.sp, color = textPrimary)
                                Text("${fc.note} · ${fc.hint}", fontSize = 10.sp, color = textDim)
                            }
                            // A found camera counts as added if discovery marked it so or any
                            // listed camera has the same IP, whatever the port.
                            if (fc.alreadyAdded || cams.any { it.ip == fc.ip }) Text("Added ✓", fontSize = 11.sp, color = Color(0xFF16A34A), fontWeight = FontWeight.Bold)
                            else OutlinedButton({ editing = fc }) { Text("Use this") }
                        }
                    }
                } else if (searched && !searching) {
                    Text("No cameras found on this network.", fontSize = 11.sp, color = textDim)
                }
            }
        }
        // The dialog shows while a found camera is being edited; clearing editing closes it.
        editing?.let { fc ->
            var ip by remember(fc.ip) { mutableStateOf("admin") }
            var pass by remember(fc.ip) { mutableStateOf("") }
            // The default name is based on the list size when the dialog first opens, e.g. two
            // cameras give "Camera 3".
            var name by remember(fc.ip) { mutableStateOf("Camera ${cams.size + 1}") }
            var res by remember(fc.ip) { mutableStateOf<String?>(null) }
            var auto by remember(fc.ip) { mutableStateOf(false) }
            // While auto is ticked, tapping outside does not close the dialog; Cancel and Add
            // still do.
            AlertDialog(onDismissRequest = { if (!auto) editing = null }, title = { Text("Camera ${fc.ip}:${fc.port}", fontWeight = FontWeight.Bold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Auto tries to connect with no login (many in-store cameras). If it needs a PIN, untick and enter it.", fontSize = 12.sp, color = textSecondary)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(auto, { auto = it }); Text("Auto connect — no username & password (LAN only)", fontSize = 12.sp, color = textPrimary)
                        }
                        // With auto ticked the login fields are hidden and their values are
                        // ignored on Add.
                        if (!auto) {
                            OutlinedTextField(ip, { ip = it }, label = { Text("Username (e.g. admin)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(pass, { pass = it }, label = { Text("Password") }, singleLine = true,
                                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                        }
                        OutlinedTextField(name, { name = it }, label = { Text("Camera name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        DropdownField("Send this camera's photo for", res,
                            listOf("Refund", "BotCash Cancel", "BotCash Change", "BotCash Credit",
                                "Retail Cancel", "Stock Update", "Cash In", "Cash Out", "Log in"), { res = it }, Modifier.fillMaxWidth())
                        Text("Choose what sells this camera — photo of a refund, void, cash move or (laptop) staff log-in.", fontSize = 10.sp, color = textDim)
                    }
                },
                confirmButton = { Button({ cams.add(IpCamera(fc.ip, if (auto) "" else ip, if (auto) "" else pass, name, res)); editing = null }) { Text("Add") } },
                dismissButton = { OutlinedButton({ editing = null }) { Text("Cancel") } })
        }
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(2.dp)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("➕ Add a camera by IP", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                // Typing clears the earlier error so it does not linger after the user starts to
                // fix it.
                OutlinedTextField(manualIp, { manualIp = it; manualErr = null }, label = { Text("Camera IP") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedButton({
                    if (manualIp.isBlank()) manualErr = "Enter the camera's IP address."
                    else {
                        // Manual entries start with username "admin", an empty password and no
                        // res.
                        cams.add(IpCamera(manualIp.trim(), "admin", "", "Camera ${cams.size + 1}", null))
                        manualIp = ""
                        // The green status reminds the user that the camera is only in the local
                        // list until Save.
                        say("✅ Camera added — press Save.", true)
                    }
                }, enabled = !busy) { Text("Add") }
                manualErr?.let { Text(it, fontSize = 11.sp, color = Color(0xFFDC2626)) }
            }
        }

        }

        if (tab == "message") {
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardSurface),
                elevation = CardDefaults.cardElevation(2.dp)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("✉️ Send Message", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    Text("Message settings are stored together with the camera settings. Press Save below to keep them.", fontSize = 11.sp, color = textSecondary)
                }
            }
        }

        if (tab == "telegram") {
            // TelegramCard's "Use these" replaces mail here; it reaches the store only through the
            // Save button below.
            TelegramCard(mail) { mail = it }
        }

        if (tab == "fingerprint") {
            // The fingerprint tab gets the view model and shows no shared status line or Save
            // button, since both are hidden for this tab below.
            TerminalSettingsBody(model)
        }

        // The same status line serves every other tab, so a message set on one tab stays visible
        // after switching.
        if (tab != "fingerprint") status?.let { Text(it, color = if (statusOk) Color(0xFF047857) else Color(0xFFDC2626), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        if (tab != "fingerprint") Button({
            // Saves the full config from current(), whichever tab is open.
            CameraSettingsStore.save(current())
            say("✅ Saved.", true)
        }, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Blue)) { Text("Save") }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Edits the Telegram token and chat ID in local state and reports them through onChange only when
 * "Use these" is pressed.
 */
@Composable
private fun TelegramCard(mail: MailSettings, onChange: (MailSettings) -> Unit) {
    val scope = rememberCoroutineScope()
    var testing by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var statusOk by remember { mutableStateOf(true) }
    // Token and chat ID start from the saved mail settings.
    var token by remember { mutableStateOf(mail.telegramToken) }
    var chatId by remember { mutableStateOf(mail.telegramChatId) }

    // Shows msg while action runs in the background, then shows its result.
    fun run(msg: String, action: suspend () -> String) {
        testing = true
        status = msg
        statusOk = true
        scope.launch {
            // runCatching turns a thrown failure into a red "Error: " message instead of letting
            // it escape the coroutine; a returned string counts as success and is shown in green.
            val result = runCatching { action() }
            status = result.getOrElse { "Error: ${it.message}" }
            statusOk = result.isSuccess
            testing = false
        }
    }

    Card(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardSurface),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("✈️ Telegram", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Text("Gives you a chat ID and checks the bot token — no step-by-step needed.", fontSize = 11.sp, color = textSecondary)
            OutlinedTextField(token, { token = it }, label = { Text("Bot token") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(chatId, { chatId = it }, label = { Text("Chat ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // A blank token field falls back to the token already in mail, so a test can run
            // before anything is typed.
            Button({ run("⏳ Working…") { telegramDetectChat(token.ifBlank { mail.telegramToken }) } },
                enabled = !testing, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = Blue)) { Text("Test connection") }
            // Both values are trimmed before being handed up; the untrimmed text stays in the
            // fields.
            OutlinedButton({ onChange(mail.copy(telegramToken = token.trim(), telegramChatId = chatId.trim())) }) { Text("Use these") }
            status?.let { Text(it, fontSize = 11.sp, color = if (statusOk) Color(0xFF16A34A) else Color(0xFFDC2626)) }
        }
    }
}
