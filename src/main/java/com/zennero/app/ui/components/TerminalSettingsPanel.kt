/*
 * A settings screen in Compose for attendance terminals: it can find them on the network, add or
 * edit them by hand, test a connection, and save or remove them. The terminal list is loaded once
 * from TerminalSettingsStore into a snapshot list. Edits replace entries in that list in memory
 * only. The list is written back by persist, which also asks the view model to reload its
 * terminals. A search fills a separate found list from TerminalFinder, and "Use" copies an entry
 * into the terminal list. Tests call ZkTecoClient or HikvisionClient according to the type, and
 * each result is stored per terminal id.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.FoundTerminal
import com.zennero.app.data.HikvisionClient
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.TerminalFinder
import com.zennero.app.data.TerminalSettingsStore
import com.zennero.app.data.ZkTecoClient
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manage attendance terminals (Hikvision and ZKTeco / eSSL):
 * search the network for one, or type its address by hand, then test and
 * save. Each terminal gets a type and its own default port.
 */
@Composable
fun TerminalSettingsBody(viewModel: PosViewModel) {
    val scope = rememberCoroutineScope()
    // The store is read only on the first composition, because remember keeps the list. Typing,
    // type changes and added rows stay in memory until persist runs, which happens on a successful
    // test, on Remove, or on Save.
    val devices = remember { mutableStateListOf<TerminalDevice>().apply { addAll(TerminalSettingsStore.load()) } }
    // Holds the results of the current search only. search clears it before each scan, so rows
    // from an earlier search do not stay.
    val found = remember { mutableStateListOf<FoundTerminal>() }
    var searching by remember { mutableStateOf(false) }
    // Set only after a search finishes. This way "Nothing found" cannot appear before the first
    // search, or while a search is still running.
    var searchedOnce by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageOk by remember { mutableStateOf(true) }
    // Holds the id of the terminal under test, or null. Every Test button is disabled while it is
    // set, so only one test runs at a time.
    var testingId by remember { mutableStateOf<String?>(null) }
    // The stored status is not snapshot state, so a change to it alone would not redraw. Each
    // finished test bumps this counter, and the key block further down reads it, so that part runs
    // again and shows the new result.
    var statusTick by remember { mutableStateOf(0) }   // bump to refresh last-test results

    // Sets the shared status line at the bottom of the terminal card. ok chooses green text when
    // true and red when false.
    fun say(text: String, ok: Boolean) {
        message = text
        messageOk = ok
    }

    fun persist() {
        // Writes a copy of the whole list, not only the terminal being changed. A successful test
        // of one row therefore also saves unsaved edits to the other rows.
        TerminalSettingsStore.save(devices.toList())
        viewModel.reloadHrTerminals()
    }

    fun search() {
        // Guards against a second scan starting while one is running. The button is also swapped
        // for a spinner during a search.
        if (searching) return
        searching = true; found.clear()
        scope.launch {
            // searchNetwork is called on the IO dispatcher. The two flags below are reset on the
            // launch's own context, only after searchNetwork returns.
            withContext(Dispatchers.IO) { searchNetwork(scope, found) }
            searching = false; searchedOnce = true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Card(
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Attendance terminals", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Search the network or add a terminal by hand, then test and save it.",
                    fontSize = 12.sp, color = textSecondary
                )
            }
        }

        // ---- Search the network ----
        Card(
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("🔍 Terminals on this network", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (searching) "Searching… (about 30 seconds)"
                            else "Press Search, then Use on your terminal and type its password.",
                            fontSize = 12.sp, color = textSecondary
                        )
                    }
                    // While searching, the Search button is replaced by a spinner, so no search
                    // can be started from the screen until the current one ends.
                    if (searching) CircularProgressIndicator(
                        modifier = Modifier.size(22.dp), color = Blue, strokeWidth = 2.dp
                    ) else OutlinedButton(onClick = { search() }, shape = RoundedCornerShape(8.dp)) {
                        Text("🔍 Search", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                }
                if (!searching && searchedOnce && found.isEmpty()) {
                    Text(
                        "Nothing found. Check the terminal has power and is on the same router, or add it by hand below.",
                        fontSize = 12.sp, color = Color(0xFFB45309)
                    )
                }
                // A found terminal counts as already added when any saved or unsaved terminal has
                // the same IP address. The port does not take part in this check.
                found.forEach { f ->
                    val already = devices.any { it.ip == f.ip }
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .border(1.dp, Line, RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(f.ip, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text(f.label, fontSize = 11.sp, color = Color.Gray)
                        }
                        if (already) {
                            Text("✅ Added", fontSize = 12.sp, color = Color(0xFF047857), fontWeight = FontWeight.Bold)
                        } else {
                            // The new terminal gets an id from the current time in milliseconds
                            // and a name numbered from the list size: with two terminals listed,
                            // it is named "Terminal 3". The username starts as "admin", the
                            // password is empty, and the port and type come from the search
                            // result. It is not stored until a test succeeds or Save is pressed.
                            Button(
                                onClick = {
                                    devices.add(
                                        TerminalDevice(
                                            "term_${System.currentTimeMillis()}", "Terminal ${devices.size + 1}",
                                            f.ip, f.port, "admin", "", "", f.type
                                        )
                                    )
                                    say("Added ${f.ip}. Type its password below and press Test.", true)
                                }, shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Blue)
                            ) { Text("Use", fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }

        // ---- Terminals on this PC ----
        Card(
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Terminals on this PC", fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    // A terminal added by hand starts as type "hikvision" on port 80 with a blank
                    // address. Its Test button stays disabled until an address is typed.
                    Button(
                        onClick = {
                            devices.add(
                                TerminalDevice(
                                    "term_${System.currentTimeMillis()}",
                                    "Terminal ${devices.size + 1}", "", 80, "admin", "", "", "hikvision"
                                )
                            )
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Blue)
                    ) { Text("+ Add terminal", fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                }

                if (devices.isEmpty()) {
                    Text("No terminal yet. Press Search or + Add terminal.", fontSize = 12.sp, color = Color.Gray)
                }

                // Each edit below builds a copy of dev and writes it back at index i. The snapshot
                // list then redraws this row with the new values.
                devices.forEachIndexed { i, dev ->
                    val zk = dev.type == "zkteco"
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .border(1.dp, Line, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The name is cut to 30 characters as it is typed.
                        OutlinedTextField(
                            value = dev.name, onValueChange = { devices[i] = dev.copy(name = it.take(30)) },
                            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                            label = { Text("Name") }, singleLine = true
                        )

                        // Type: Hikvision vs ZKTeco
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            listOf(
                                "hikvision" to "Hikvision", "zkteco" to "ZKTeco / eSSL / other (port 4370)"
                            ).forEach { (t, label) ->
                                val sel = dev.type == t
                                // Choosing a type always resets the port to that type's default:
                                // 4370 for "zkteco" and 80 for "hikvision". Any port typed earlier
                                // is overwritten, even when the chosen type is the one already
                                // selected.
                                OutlinedButton(
                                    onClick = { devices[i] = dev.copy(type = t, port = if (t == "zkteco") 4370 else 80) },
                                    shape = RoundedCornerShape(8.dp),
                                    border = BorderStroke(if (sel) 2.dp else 1.dp, if (sel) Blue else Line)
                                ) { Text(label, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, fontSize = 12.sp) }
                            }
                        }

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            // The address is trimmed on every change, so leading and trailing
                            // spaces never reach the clients or the duplicate check against search
                            // results.
                            OutlinedTextField(
                                value = dev.ip, onValueChange = { devices[i] = dev.copy(ip = it.trim()) },
                                modifier = Modifier.weight(2f), shape = RoundedCornerShape(10.dp),
                                label = { Text("Terminal network address") },
                                placeholder = { Text("IP address") }, singleLine = true
                            )
                            OutlinedTextField(
                                value = dev.port.toString(),
                                onValueChange = { devices[i] = dev.copy(port = it.filter { c -> c.isDigit() }.take(5).toIntOrNull() ?: 80) },
                                modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp),
                                label = { Text("Port") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            // ZKTeco terminals are tested with the password only, so the username
                            // field is hidden for them. The stored username is left unchanged.
                            if (!zk) OutlinedTextField(
                                value = dev.username, onValueChange = { devices[i] = dev.copy(username = it) },
                                modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp),
                                label = { Text("Username") }, singleLine = true
                            )
                            OutlinedTextField(
                                value = dev.password, onValueChange = { devices[i] = dev.copy(password = it) },
                                modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp),
                                label = { Text(if (zk) "Device password (Comm Key)" else "Password") }, singleLine = true,
                                visualTransformation = PasswordVisualTransformation()
                            )
                        }

                        key(statusTick) {
                            // The stored status holds three values: whether the test passed, its
                            // text, and the time in epoch milliseconds. The time is shown as day,
                            // short month name and 12-hour clock with AM or PM, in English.
                            // Nothing is shown for a terminal that has never been tested.
                            TerminalSettingsStore.status(dev.id)?.let { (ok, text, at) ->
                                val time = SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(Date(at))
                                Text(
                                    "${if (ok) "✅" else "❌"} $text · $time", fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    color = if (ok) Color(0xFF047857) else Color(0xFFDC2626)
                                )
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(
                                onClick = {
                                    testingId = dev.id
                                    say("Connecting to ${dev.name}…", true)
                                    scope.launch {
                                        val r = withContext(Dispatchers.IO) {
                                            if (dev.type == "zkteco") ZkTecoClient.test(dev.ip, dev.port, dev.password)
                                            else HikvisionClient.login(dev.ip, dev.port, dev.username, dev.password)
                                        }
                                        // Both clients give back a Result. Only a success saves
                                        // the list, so a failed test leaves the stored settings as
                                        // they were while the edits stay on screen.
                                        r.fold(
                                            onSuccess = { persist(); say("✅ Connected successfully.", true) },
                                            onFailure = { say("❌ ${it.message}", false) }
                                        )
                                        // The result is recorded whether the test passed or
                                        // failed: the error's text, or "Connection" on success.
                                        TerminalSettingsStore.saveStatus(dev.id, r.isSuccess, r.exceptionOrNull()?.message ?: "Connection")
                                        // Bumping the counter makes the status line above read the
                                        // new result. Clearing testingId then enables the Test
                                        // buttons again and removes the progress bar.
                                        statusTick++
                                        testingId = null
                                    }
                                },
                                enabled = testingId == null && dev.ip.isNotBlank(),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                // The spinner replaces the label only on the button of the
                                // terminal under test. The other Test buttons keep their label and
                                // stay disabled.
                                if (testingId == dev.id) CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp), color = Blue, strokeWidth = 2.dp
                                ) else Text("Test", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                            OutlinedButton(
                                onClick = { devices.removeAt(i); persist() },
                                shape = RoundedCornerShape(8.dp)
                            ) { Text("Remove", fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                        }
                    }
                }

                // Save persists whatever is currently in the list without testing it first.
                if (devices.isNotEmpty()) {
                    Button(
                        onClick = { persist(); say("✅ Saved. This PC reads the terminals every minute.", true) },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF047857))
                    ) { Text("Save", fontWeight = FontWeight.Bold) }
                }
                // Shown whenever any test is running, whichever terminal it belongs to.
                if (testingId != null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Blue)
                message?.let {
                    Text(it, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        color = if (messageOk) Color(0xFF047857) else Color(0xFFDC2626))
                }
            }
        }
    }

}

// Each terminal found is added once, on the composition's scope rather than the finder's threads.
private fun searchNetwork(scope: CoroutineScope, found: SnapshotStateList<FoundTerminal>) {
    // TerminalFinder.scan calls this lambda once per terminal it reports. The IP address is the
    // duplicate key, so a terminal reported twice keeps only the first port and type that arrived.
    TerminalFinder.scan { t -> scope.launch { if (found.none { it.ip == t.ip }) found.add(t) } }
}
/**
 * The accent colour for the spinners, the selected type border and the main buttons on this
 * screen.
 */
internal val Blue = Color(0xFF1424D0)
/**
 * The border colour shared by the row outlines and by the type buttons that are not selected.
 */
internal val Line = borderLight
