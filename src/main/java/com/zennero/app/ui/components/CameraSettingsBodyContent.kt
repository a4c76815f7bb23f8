package com.zennero.app.ui.components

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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import com.zennero.app.data.FoundCamera
import com.zennero.app.data.IpCamera
import com.zennero.app.ui.theme.textSecondary

import kotlinx.coroutines.launch

@Suppress("FunctionName")
@Composable
private fun CameraSettingsBody(
    cameras: SnapshotStateList<IpCamera>,
) {
    val scope = rememberCoroutineScope()
    val searching = remember { mutableStateOf(false) }
    // Tells "never searched" apart from "searched and found nothing", so the empty-result message
    // stays hidden on first display.
    val searchedOnce = remember { mutableStateOf(false) }
    val found = remember { mutableStateListOf<FoundCamera>() }
    // Holds the found camera whose Connect was pressed; null while none is picked.
    val connecting = remember { mutableStateOf<FoundCamera?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Old results are cleared before the coroutine starts, so a new search never shows results
    // from the previous one.
    fun search() {
        searching.value = true
        found.clear()
        scope.launch {
            searching.value = false
            searchedOnce.value = true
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
                // The spinner replaces the Search button, so a search cannot be started again
                // while one is running.
                if (searching.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Blue, strokeWidth = 2.dp)
                } else {
                    OutlinedButton(onClick = { search() }, shape = RoundedCornerShape(8.dp)) {
                        Text("🔎 Search", fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Shown only after a search has finished with no results, not while one is running.
            if (!searching.value && searchedOnce.value && found.isEmpty()) {
                Text(
                    "No camera found. Check that the camera has power and its cable is in the same router / switch as this device, then press Search again. You can still add it by hand below.",
                    color = Color(0xFFB45309), fontSize = 12.sp
                )
            }
            // Each found camera is matched against the saved list again on every recomposition, so
            // saving one turns its row to Connected.
            found.forEach { f ->
                // A found camera counts as added when a saved camera has its IP or a URL pointing at it.
                val already = cameras.firstOrNull { it.ip == f.ip || it.url.contains("//" + f.ip) }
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
                        // A camera reported with a problem gets no action unless it is already
                        // saved, and then the saved status below still shows.
                        f.problem.isNotBlank() && already == null -> {}
                        already != null -> Text("✅ Connected (${already.name})", color = Color(0xFF047857), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        // Connect is offered only while fewer than 4 cameras are saved; at 4 or
                        // more the row shows no button. It is disabled while busy is set.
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
}
