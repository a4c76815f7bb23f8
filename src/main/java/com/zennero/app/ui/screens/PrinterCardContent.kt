/*
 * Renders the body of one printer's card inside a column: a left column with the name, an online
 * badge, the address and connection type, the cash-bill and KOT lines and two optional warning
 * rows, and a right row of action buttons. The caller owns two MutableState holders. Button
 * handlers write status text into notificationMsg and put the printer into editingPrinter. The
 * desktop subnet warning uses PrinterNetwork helpers and viewModel.addWindowsRoute. The Windows
 * queue row reads the job count from WindowsPrinters on the IO dispatcher and reads it again after
 * a successful clear.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosViewModel

/**
 * Declared on ColumnScope, so it can only be called inside a Column. The two MutableState
 * parameters are its only outputs to the caller besides the viewModel calls.
 */
@Composable
internal fun ColumnScope.PrinterCardContent(
    printer: com.zennero.app.model.PrinterConfig,
    isMobile: Boolean,
    viewModel: PosViewModel,
    notificationMsg: androidx.compose.runtime.MutableState<String?>,
    editingPrinter: androidx.compose.runtime.MutableState<com.zennero.app.model.PrinterConfig?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all the width the action row leaves, so long text wraps
        // instead of pushing the buttons off the card.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and wrap while a short name
                // keeps its natural width, so the badge sits right after it.
                Text(printer.name, modifier = Modifier.weight(1f, fill = false), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.width(6.dp))
                // The badge background and text colour both follow printer.isOnline: green shades
                // when online, red shades when offline.
                Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(color = if (printer.isOnline) Color(0xFFDCFCE7) else Color(0xFFFEE2E2)).padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.TopStart) {
                    Text(if (printer.isOnline) "🟢 Online" else "🔴 Offline", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = if (printer.isOnline) Color(0xFF15803D) else Color(0xFFDC2626))
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text("IP: ${printer.address} • Type: ${printer.connectionType}", fontSize = 12.sp, color = Color.Gray)
            if (printer.isMainCashPrinter) { Text("💵 Prints Cash Bill", fontSize = 11.sp, color = Color(0xFF0284C7), fontWeight = FontWeight.Bold) }
            // An empty category list shows a placeholder. Otherwise the names are joined with
            // commas, e.g. ["Drinks", "Grill"] gives "KOT: Drinks, Grill".
            val kotDisplayText = if (printer.assignedCategories.isEmpty()) "No KOT categories ticked" else "KOT: ${printer.assignedCategories.joinToString(", ")}"
            Text(kotDisplayText, fontSize = 11.sp, color = com.zennero.app.ui.theme.PrimaryMaroon, fontWeight = FontWeight.Medium)

            // Desktop only: warn when an offline printer sits on a different subnet
            // than this host, and offer the fix
            if (!isMobile && !printer.isOnline && com.zennero.app.data.PrinterNetwork.needsHelperAddress(printer.address)) {
                val hostSubnet = com.zennero.app.data.PrinterNetwork.subnetOf(printer.address.substringBefore(':'))
                Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("⚠️ This printer is on network ${hostSubnet}.x, this PC is not.", modifier = Modifier.weight(1f, fill = false), fontSize = 11.sp, color = Color(0xFFB45309), fontWeight = FontWeight.Bold)
                    // Whatever string addWindowsRoute returns becomes the notification text as is.
                    TextButton(
                        onClick = { notificationMsg.value = viewModel.addWindowsRoute(hostSubnet, printer) },
                        content = {
                            Text("Add route", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = com.zennero.app.ui.theme.PrimaryMaroon)
                        }
                    )
                }
            }

            // Windows printer queued-job indicator with clear action
            if (com.zennero.app.data.WindowsPrinters.isWindowsAddress(printer.address)) {
                // The spool name is derived from the address and is used for both polling and
                // clearing the queue.
                val spoolName = com.zennero.app.data.WindowsPrinters.nameOf(printer.address)
                // Re-poll after a clear and whenever the address or reachability changes
                val clearCounter = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0) }
                val reachable = printer.isOnline
                // Starts as null and relaunches whenever the address, the counter or the
                // reachability changes, cancelling any earlier run. queuedJobs runs on
                // Dispatchers.IO. The count is read once per key change, not on a timer.
                val queuedJobs = androidx.compose.runtime.produceState<Int?>(initialValue = null, printer.address, clearCounter.value, reachable) {
                    value = withContext(Dispatchers.IO) { com.zennero.app.data.WindowsPrinters.queuedJobs(spoolName) }
                }
                // A null value (not yet loaded) counts as 0, so the warning stays hidden until a
                // count arrives. With a threshold of 3, two queued jobs show nothing and three
                // show the row.
                if ((queuedJobs.value ?: 0) >= 3) {
                    Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("⚠️ ${queuedJobs.value} bills stuck in Windows – printer not printing (check USB cable, power, paper)", modifier = Modifier.weight(1f, fill = false), fontSize = 11.sp, color = Color(0xFFB45309), fontWeight = FontWeight.Bold)
                        // clearQueue is called directly in the click handler. Only a true result
                        // bumps the counter and so triggers a fresh count. On failure the
                        // notification reports it and the shown count stays as it was.
                        TextButton(
                            onClick = { val cleared = com.zennero.app.data.WindowsPrinters.clearQueue(spoolName)
                                notificationMsg.value = if (cleared) "Cleared $spoolName print queue" else "Could not clear $spoolName queue"
                                if (cleared) clearCounter.value = clearCounter.value + 1 },
                            content = {
                                Text("Clear queue", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = com.zennero.app.ui.theme.PrimaryMaroon)
                            }
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The mobile layout has no delete button, only edit and test icons.
            if (isMobile) {
                IconButton(onClick = { editingPrinter.value = printer }, content = { Icon(Icons.Default.Edit, "Edit", tint = Color(0xFF0D47A1), modifier = Modifier.size(24.dp)) })
                // If TestPrint returns null, "Checking" is logged in its place. The log entry is
                // written before the notification is set to "Testing...".
                IconButton(onClick = { viewModel.InstantBillLogger(null, "Self Test Print", printer.name, "Ping / Device Socket", "Test: " + (viewModel.TestPrint(printer)?:"Checking")); notificationMsg.value = "Testing..." }, content = { Icon(Icons.Default.Info, "Test", tint = Color(0xFF134837), modifier = Modifier.size(24.dp)) })
            } else {
                // The desktop Test button runs the same handler as the mobile test icon.
                Button(onClick = { viewModel.InstantBillLogger(null, "Self Test Print", printer.name, "Ping / Device Socket", "Test: " + (viewModel.TestPrint(printer)?:"Checking")); notificationMsg.value = "Testing..." }, shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0F2FE), contentColor = Color(0xFF0369A1)), content = { Text("Test", fontWeight = FontWeight.ExtraBold) })
                IconButton(onClick = { editingPrinter.value = printer }, content = { Icon(Icons.Default.Edit, "Edit", tint = Color(0xFF0D47A1), modifier = Modifier.size(18.dp)) })
                // The removal is logged and the notification set before removePrinter is called
                // with the printer's id.
                IconButton(onClick = { viewModel.InstantBillLogger(null, "Printer Removed", printer.name, "POS", "Removed"); notificationMsg.value = "Removed"; viewModel.removePrinter(printer.id) }, content = { Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFE12B2B), modifier = Modifier.size(18.dp)) })
            }
        }
    }
}
