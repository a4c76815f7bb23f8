/*
 * Shows the result of a network printer scan: help text when no printer was found, or one row per
 * found IP address with a button that links it as a new printer. All state lives in MutableState
 * holders owned by the caller. The composable reads and writes them through property delegates, so
 * each change recomposes the caller as well. A linked printer is handed to the view model, the
 * scan dialog closes and the new printer becomes the one being edited. A helper runs a fixed-IP
 * search on a plain thread and reports into the same kind of holders: a scanning flag, a message
 * and the merged list.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.PrinterNetwork
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun NetworkPrinterScanList(
    discoveredLanPrintersDelegate: MutableState<List<String>>,
    printersList: List<PrinterConfig>,
    viewModel: PosViewModel,
    notificationMsgDelegate: MutableState<String>,
    isLanScanDialogOpenDelegate: MutableState<Boolean>,
    editingPrinterDelegate: MutableState<PrinterConfig?>,
    isScanningPrintersDelegate: MutableState<Boolean>,
) {
    // Read through the delegate, so replacing the list in the caller's holder redraws this
    // content. It is a val because this code only reads the list.
    val discoveredLanPrinters by discoveredLanPrintersDelegate
    // Assigning these vars writes straight into the caller's holders, so the message, dialog flag
    // and printer being edited change for the caller too.
    var notificationMsg by notificationMsgDelegate
    var isLanScanDialogOpen by isLanScanDialogOpenDelegate
    var editingPrinter by editingPrinterDelegate

    Column(
        modifier = Modifier
            .touchVerticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        
            // An empty list shows guidance instead of rows. The subnet text is computed once per
            // composition slot and reused on later recompositions.
            if (discoveredLanPrinters.isEmpty()) {
                // Show the exact rules that decide whether a printer is found.
                // The network part comes from this PC's own addresses; 192.168.1.x is shown when none is known.
                val local = remember { PrinterUtils.localSubnets().joinToString(" / ") { "$it.x" }.ifBlank { "192.168.1.x" } }
                Text(
                    "No network printer found on this PC's network ($local, port 9100).",
                    color = Color.Gray, fontSize = 13.sp
                )
                Text(
                    "• Make sure the printer is on and its network cable goes to the same router as this PC.\n" +
                    "• Only printers on the Wi-Fi / cable network this device is connected to are shown.\n" +
                    "• The printer's own IP must start like this network (see above). Print its self-test page (hold FEED while switching it on) to check its IP.",
                    color = textSecondary, fontSize = 12.sp
                )
            } else {
                Text("Found ${discoveredLanPrinters.size} active network printer(s):", color = primaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                discoveredLanPrinters.forEach { printerIp ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(surfaceSoft, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier) {
                            Text("🟢 LAN Printer", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text(printerIp, color = Color.Gray, fontSize = 12.sp)
                        }
                        // Exact string match of the stored address against the scanned IP. On an
                        // empty printersList, any returns false, so every row starts enabled.
                        val isAlreadyAdded = printersList.any { it.address == printerIp }
                        // The id joins "lan_" with the current time in milliseconds. The new
                        // printer always starts as an active LAN / IP printer for "Kitchen
                        // Station". The user can change these in the editor opened by the last
                        // assignment.
                        Button(
                            onClick = {
                                val newPrinter = PrinterConfig(
                                    id = "lan_${System.currentTimeMillis()}",
                                    name = "Network Printer ($printerIp)",
                                    connectionType = "LAN / IP",
                                    address = printerIp,
                                    assignedStation = "Kitchen Station",
                                    isActive = true
                                )
                                viewModel.addPrinter(newPrinter)
                                notificationMsg = "Printer at $printerIp added successfully!"
                                isLanScanDialogOpen = false
                                // Open the new printer's settings for editing.
                                editingPrinter = newPrinter
                            },
                            enabled = !isAlreadyAdded,
                            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
                            shape = RoundedCornerShape(6.dp)
                        ) {
                            // The label follows the same check as enabled, so a linked IP shows a
                            // disabled "✓ Linked" button.
                            Text(if (isAlreadyAdded) "✓ Linked" else "Link Printer", color = Color.White, fontSize = 11.sp)
                        }
                    }
                }
            }
    }
}

/** Searches the fixed-IP networks on a background thread and merges the results into the discovered list. */
private fun startFixedIpSearch(
    scanningState: MutableState<Boolean>,
    notificationState: MutableState<String>,
    discoveredState: MutableState<List<String>>
) {
    // The flag and message are set on the calling thread before the worker starts, so progress
    // shows at once rather than after the search.
    scanningState.value = true
    notificationState.value =
        "🔍 Searching fixed-IP printers… Windows will ask for permission (choose Yes). This takes about 30 seconds."
    // The search runs on its own thread because it can take about half a minute. Every result is
    // reported only through the three state holders.
    Thread {
        val found = PrinterNetwork.findFixedIpPrinters()
        // Null means permission was refused and nothing was searched. An empty list means the
        // search ran and found nothing, which gets its own message below.
        if (found == null) {
            notificationState.value = "Windows permission was not given, so other networks could not be searched."
        } else {
            // Merging keeps earlier finds and drops repeats in first-seen order. For example, [A,
            // B] plus found [B, C] gives [A, B, C].
            discoveredState.value = (discoveredState.value + found).distinct()
            notificationState.value =
                if (found.isEmpty()) "No fixed-IP printer found on the usual factory networks."
                else "🟢 Found ${found.size} fixed-IP printer(s). This PC stays connected to their network."
        }
        // Cleared after either branch and only after the list and message are written, so the
        // scanning flag covers the whole search.
        scanningState.value = false
    }.start()
}
