/*
 * Renders the body of a network-printer dialog: it lists LAN addresses that were already found and
 * lets the user save one as a printer. On non-mobile devices it can also start a slower fixed-IP
 * scan. The constructor receives Compose states from the caller. invoke reads
 * discoveredLanPrinters to choose between help text and a list of rows. Results go back through
 * notificationMsg, isLanScanDialogOpen, editingPrinter and isScanningPrinters. Adding a printer
 * closes the dialog and puts the new config in editingPrinter. The fixed-IP scan runs on its own
 * thread, merges its addresses into discoveredLanPrinters, then clears isScanningPrinters.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel

/**
 * The MutableState parameters belong to the caller; this class only reads and writes their values,
 * so every change shows up wherever the caller observes them.
 */
internal class NetworkPrintersDialogContent(
    private val isMobile: Boolean,
    private val discoveredLanPrinters: MutableState<List<String>>,
    private val printersList: List<PrinterConfig>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>,
    private val isLanScanDialogOpen: MutableState<Boolean>,
    private val editingPrinter: MutableState<PrinterConfig?>,
    private val isScanningPrinters: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // Scrolling keeps the scan button and footer reachable when many discovered printers push them
    // below the dialog's visible area.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // An empty list shows the ranges that were searched plus troubleshooting tips instead of
        // rows.
        if (discoveredLanPrinters.value.isEmpty()) {
            // remember computes the subnet text once while this Text stays in composition. Each
            // subnet gets ".x" appended and the parts are joined with " / ", e.g. ["192.168.0",
            // "10.0.0"] gives "192.168.0.x / 10.0.0.x"; a blank result falls back to
            // "192.168.1.x".
            Text(
                text = "No network printer found on this PC's network (${ remember<String> {
                    PrinterUtils.localSubnets().joinToString(" / ") { subnet ->
                      "$subnet.x"
                  }.ifBlank { "192.168.1.x" } }}, port 9100).",
                color = Color.Gray,
                fontSize = 13.sp
            )
            Text(
                text = "• Make sure the printer is on and its network cable goes to the same router as this PC.\n" +
                    "• Older printers often have DHCP off and a fixed IP on another network (e.g. 192.168.123.100). " +
                    "Use the button below: this PC joins those networks too and looks for them.\n" +
                    "• Or print the printer's self-test page (hold FEED while switching it on) to see its IP, and add it by hand.",
                color = textSecondary,
                fontSize = 12.sp
            )
        } else {
            Text(
                text = "Found ${discoveredLanPrinters.value.size} active network printer(s):",
                color = primaryMaroon,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // One row per discovered address, in list order.
            for (address: String in discoveredLanPrinters.value) {
                Row(
                    modifier = Modifier.Companion.fillMaxWidth().background(surfaceSoft,
                        RoundedCornerShape(8.dp)).padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Companion.CenterVertically
                ) {
                    Column {
                        Text(
                            text = "🟢 LAN Printer",
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp
                        )
                        Text(text = address, color = Color.Gray, fontSize = 12.sp)
                    }
                    // The match is on address alone, so a saved printer with the same address
                    // disables Add no matter what its name or id is.
                    val isAlreadyAdded: Boolean = printersList.any { printerItem: PrinterConfig ->
                      printerItem.address == address
                    }
                    // The new config gets an id of "lan_" plus the current time in milliseconds, a
                    // name that contains the address, and the "Kitchen Station" assignment. The
                    // dialog is closed after the printer is saved, and editingPrinter then
                    // receives that same config.
                    Button(
                        onClick = {
                          val newConfig = PrinterConfig(
                            id = "lan_${
                            System.currentTimeMillis()
                          }", name = "Network Printer ($address)", connectionType = "LAN / IP", address = address, assignedStation = "Kitchen Station")
                            viewModel.addPrinter(newConfig)
                            notificationMsg.value = "Printer at $address added successfully!"
                            isLanScanDialogOpen.value = false
                            editingPrinter.value = newConfig
                        },
                        enabled = !isAlreadyAdded,
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(primaryMaroon)
                    ) {
                        Text(
                            text = if (isAlreadyAdded) "Added ✓" else "Add Printer",
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        // The fixed-IP scan and its note are hidden when isMobile is true.
        if (!isMobile) {
            HorizontalDivider(color = borderLight)
            // isScanningPrinters is set before the thread starts, so the button disables itself
            // and changes its label, and a second scan can't start while one is running.
            OutlinedButton(
                onClick = {
                  isScanningPrinters.value = true
                    notificationMsg.value = "🔍 Searching fixed-IP printers… Windows will ask for permission (choose Yes). This takes about 30 seconds."
                    // The fixed-IP scan blocks, so it runs off the UI thread
                    Thread {
                        // A null result is reported as refused Windows permission; an empty list
                        // means the search ran but found nothing.
                        val found = PrinterNetwork.findFixedIpPrinters()
                        if (found == null) {
                            notificationMsg.value = "Windows permission was not given, so other networks could not be searched."
                        } else {
                            discoveredLanPrinters.value = (discoveredLanPrinters.value + found).distinct()
                            notificationMsg.value = if (found.isEmpty()) "No fixed-IP printer found on the usual factory networks." else "🟢 Found ${found.size} fixed-IP printer(s). This PC stays connected to their network."
                        }
                        // Reached after both branches, so the button is enabled again whether or
                        // not permission was given.
                        isScanningPrinters.value = false
                    }.start()
                },
                modifier = Modifier.Companion.fillMaxWidth(),
                enabled = !isScanningPrinters.value,
                shape = RoundedCornerShape(8.dp)
            ) {
                // The label follows the same flag that disables the button, so it reads
                // "Searching" for as long as the thread runs.
                Text(text = if (isScanningPrinters.value) "🔍 Searching (about 30 sec)…" else "🔍 Scan permission-protected printers (fixed IP)")
            }
            // Lists the factory subnets with ".x" appended so the user sees which ranges the
            // fixed-IP scan checks.
            Text(
                text = "Checks ${PrinterNetwork.factorySubnets.joinToString(", ") { "$it.x" }}. Needs administrator permission once.",
                color = Color.Gray,
                fontSize = 11.sp
            )
        }
    }
  }
}
