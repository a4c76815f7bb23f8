/*
 * Renders one printer card on the settings screen: the name with an online or offline badge, the
 * address and connection type, cash-bill and KOT category lines, two conditional warning banners
 * and a row of actions. It reads only the passed PrinterConfig. It reports outcomes through the
 * notificationMsg and editingPrinter states, which the caller owns and observes. Subnet checks go
 * through PrinterNetwork and Windows queue checks go through WindowsPrinters. Each click handler
 * is built by a helper and remembered, so it is rebuilt only when its keys change, and the action
 * row differs between mobile and desktop.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.PrinterNetwork
import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

import kotlin.collections.joinToString
import kotlin.text.substringBefore

/**
 * As a ColumnScope extension it must be called inside a Column. notificationMsg and editingPrinter
 * are hoisted state handed to the handlers, so the only state this card keeps itself is the
 * refresh tick.
 */
@Composable
fun ColumnScope.SettingsPrinterContent(
    printer: com.zennero.app.model.PrinterConfig,
    isMobile: Boolean,
    viewModel: PosViewModel,
    notificationMsg: androidx.compose.runtime.MutableState<String?>,
    editingPrinter: androidx.compose.runtime.MutableState<com.zennero.app.model.PrinterConfig?>
) {
    // SpaceBetween keeps the info block at the top and the action row at the bottom, however tall
    // the card is.
    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.SpaceBetween) {
        // Top info
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all remaining width, so a long name wraps instead of
                // pushing the badge off the right edge.
                Text(printer.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(modifier = Modifier.width(6.dp))
                // The clip comes before background, so the tinted fill takes the rounded shape;
                // the fill and text colours both follow isOnline.
                Box(modifier = Modifier.clip(RoundedCornerShape(4.dp))
                    .background(if (printer.isOnline) Color(0xFFDCFCE7) else Color(0xFFFEE2E2))
                    .padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.TopStart) {
                    Text(if (printer.isOnline) "🟢 Online" else "🔴 Offline",
                        fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        color = if (printer.isOnline) Color(0xFF15803D) else Color(0xFFDC2626))
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text("IP: ${printer.address} • Type: ${printer.connectionType}", fontSize = 12.sp, color = Color.Gray)

            if (printer.isMainCashPrinter) {
                Text("💵 Prints Cash Bill", fontSize = 11.sp, color = Color(0xFF0284C7), fontWeight = FontWeight.Bold)
            }

            // An empty list gives the notice text; otherwise, for example, ["Drinks", "Grill"]
            // yields "KOT: Drinks, Grill".
            val catText = if (printer.assignedCategories.isEmpty()) "No KOT categories ticked"
                         else "KOT: ${printer.assignedCategories.joinToString(", ")}"
            Text(catText, fontSize = 11.sp, color = PrimaryMaroon, fontWeight = FontWeight.Medium)

            // ── Network / subnet warning ──────────────────────────────────
            // Desktop only: an offline printer whose address needs a helper
            // gets a banner naming its subnet and a button to fix it.
            if (!isMobile && !printer.isOnline &&
                PrinterNetwork.needsHelperAddress(printer.address)) {
                val targetSubnet = PrinterNetwork.subnetOf(printer.address.substringBefore(':'))
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "⚠️ This printer is on network $targetSubnet.x, this PC is not.",
                        fontSize = 11.sp,
                        color = Color(0xFFB45309),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The handler is keyed on targetSubnet, printer and viewModel, so it always
                    // captures the current values rather than those of an earlier printer.
                    val onFix = remember(targetSubnet, printer, viewModel) { fixHelperAddress(targetSubnet, notificationMsg, printer, viewModel) }
                    TextButton(onClick = onFix) { helperAddressLabel(targetSubnet) }
                }
            }

            // ── Stuck-bills warning for Windows-routed printers ────────────────
            // The queued count is re-read whenever the address, the online state
            // or the refresh tick changes; 3 or more queued bills show a banner.
            if (com.zennero.app.data.WindowsPrinters.isWindowsAddress(printer.address)) {
                val windowsName = com.zennero.app.data.WindowsPrinters.nameOf(printer.address)
                // The tick lives in this card across recompositions and is handed to the reprint
                // handler, which can change it to force the queue count to be read again.
                val refreshTick = remember { mutableStateOf(0) }
                // The producer is rebuilt only when the Windows printer name changes, not on every
                // recomposition.
                val queuedProducer = remember(windowsName) { queuedBillsProducer(windowsName) }
                // queued stays null until a count has been produced.
                val queued by produceState<Int?>(null, printer.address, refreshTick.value, printer.isOnline, queuedProducer)
                // A null count is treated as 0, so the banner stays hidden while loading; 2 queued
                // bills show nothing, while 3 show the banner.
                if ((queued ?: 0) >= 3) {
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "⚠️ $queued bills stuck in Windows – printer not printing (check USB cable, power, paper)",
                            fontSize = 11.sp,
                            color = Color(0xFFB45309),
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // The handler is keyed only on windowsName, since notificationMsg and
                        // refreshTick are state holders that stay the same object.
                        val onReprint = remember(windowsName) { reprintStuckBills(windowsName, notificationMsg, refreshTick) }
                        TextButton(onClick = onReprint) { stuckBillsButtonLabel() }
                    }
                }
            }
        }

        // Bottom actions
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically) {
            // Both get the speed test. Mobile then gets three icon actions (test, edit, delete),
            // while desktop gets a Test button plus edit and delete.
            val onSpeedTest = remember(printer) { SpeedTestAction(notificationMsg, printer) }
            TextButton(onClick = onSpeedTest) { Text("Speed test", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = PrimaryMaroon) }
            if (isMobile) {
                val onTest = remember(printer) { sendTestPage(notificationMsg, printer, viewModel) }
                IconButton(onClick = onTest) { testIcon() }
                // Mobile uses toggleEditPrinter while desktop uses editPrinter; both receive the
                // shared editingPrinter state.
                val onEdit = remember(printer) { toggleEditPrinter(printer, editingPrinter) }
                IconButton(onClick = onEdit) { editIcon() }
                val onDelete = remember(viewModel, printer) { removePrinter(viewModel, printer, notificationMsg) }
                IconButton(onClick = onDelete) { deleteIcon() }
            } else {
                // The colours and shape are rebuilt on each recomposition and apply only to the
                // Select button.
                val btnColors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0F2FE), contentColor = Color(0xFF0369A1))
                val shape = RoundedCornerShape(6.dp)
                // The handler is keyed on printer and viewModel, so a replaced PrinterConfig gets
                // a fresh handler instead of one holding the old config.
                val onSelect = remember(printer, viewModel) { selectPrinter(printer, notificationMsg, viewModel) }
                Button(onClick = onSelect, shape = shape, colors = btnColors) { selectLabel() }
                val onEdit = remember(printer) { editPrinter(printer, editingPrinter) }
                IconButton(onClick = onEdit) { editLabel() }
                val onDelete = remember(viewModel, printer) { deletePrinter(viewModel, printer, notificationMsg) }
                IconButton(onClick = onDelete) { removeLabel() }
            }
        }
    }
}

// The card's click handlers and labels: each handler is one of the printer action classes.

private fun fixHelperAddress(net: String?, notificationMsg: MutableState<String?>, printer: PrinterConfig, viewModel: PosViewModel): () -> Unit =
    ConnectNetworkAction(net.orEmpty(), notificationMsg, printer, viewModel)

@Composable
private fun RowScope.helperAddressLabel(net: String?) = ConnectPcLabel(net.orEmpty())(this)

private fun queuedBillsProducer(windowsName: String): suspend ProduceStateScope<Int?>.() -> Unit = { loadQueuedJobs(windowsName) }

private fun reprintStuckBills(windowsName: String, notificationMsg: MutableState<String?>, refreshTick: MutableState<Int>): () -> Unit =
    ClearWindowsQueueAction(windowsName, notificationMsg, refreshTick)

@Composable
private fun stuckBillsButtonLabel() =
    Text("Clear queue", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = PrimaryMaroon)

private fun sendTestPage(notificationMsg: MutableState<String?>, printer: PrinterConfig, viewModel: PosViewModel): () -> Unit =
    SendTestPageAction(printer, notificationMsg, viewModel)

private fun selectPrinter(printer: PrinterConfig, notificationMsg: MutableState<String?>, viewModel: PosViewModel): () -> Unit =
    TestPageAction(printer, notificationMsg, viewModel)

private fun toggleEditPrinter(printer: PrinterConfig, editingPrinter: MutableState<PrinterConfig?>): () -> Unit =
    OpenPrinterEditorAction(printer, editingPrinter)

private fun editPrinter(printer: PrinterConfig, editingPrinter: MutableState<PrinterConfig?>): () -> Unit =
    OpenPrinterEditorAction(printer, editingPrinter)

private fun removePrinter(viewModel: PosViewModel, printer: PrinterConfig, notificationMsg: MutableState<String?>): () -> Unit =
    DeletePrinterAction(viewModel, printer, notificationMsg)

private fun deletePrinter(viewModel: PosViewModel, printer: PrinterConfig, notificationMsg: MutableState<String?>): () -> Unit =
    DeletePrinterAction(viewModel, printer, notificationMsg)

@Composable
private fun testIcon() = Icon(Icons.Default.Print, contentDescription = "Test", tint = Color(0xFF134837))

@Composable
private fun editIcon() = Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color(0xFF0D47A1))

@Composable
private fun deleteIcon() = Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFE12B2B))

@Composable
private fun selectLabel() = Text("Test", fontWeight = FontWeight.ExtraBold)

@Composable
private fun editLabel() = editIcon()

@Composable
private fun removeLabel() = deleteIcon()
