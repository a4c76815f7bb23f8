/*
 * Renders the PC section of the printers screen from a state list of installed printer names
 * paired with queue depth, the shape loadInstalledPrinters returns. Each name maps to a POS
 * printer config through a "WIN:" address, and tapping a row adds or removes that config through
 * the view model, then reports back through the callbacks. A queue of three or more jobs marks a
 * printer as stuck and shows a button that clears its queue on a background thread.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.viewmodel.PosViewModel

/**
 * PC-only card body for the Printers screen: lists every Windows-installed
 * printer with a tick to toggle its use in the POS, shows its queue state,
 * and offers a button to clear the queue when jobs are stuck.
 */
@Composable
fun ColumnScope.PcPrintersColumnContent(
    installed: State<List<Pair<String, Int?>>>,
    printersList: List<PrinterConfig>,
    model: PosViewModel,
    onMessage: (String) -> Unit,
    onAdded: (PrinterConfig) -> Unit
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Text("🖨️ Printers connected to this PC (USB)",
            color = Color(0xFF5B21B6), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Reading installed.value here means this content recomposes whenever the state holding
        // the printer list changes.
        if (installed.value.isEmpty()) {
            Text("No printer installed in Windows yet. Connect the USB printer and install its driver.",
                color = Color.Gray, fontSize = 12.sp)
        } else installed.value.forEach { (name, queued) ->
            val address = "WIN:$name"
            // Matching ignores case, so a saved address of "win:Printer" still counts as ticked
            // for the installed printer "Printer".
            val existing = printersList.find { it.address.equals(address, ignoreCase = true) }
            val ticked = existing != null
            // Three or more waiting jobs means the printer is not printing
            val stuck = (queued ?: 0) >= 3
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(cardSurface)
                .clickable {
                    // The whole row is the toggle: a matched config is removed by id, and
                    // otherwise a new one is built and added.
                    if (existing != null) { model.removePrinter(existing.id); onMessage("$name is no longer used by the POS.") }
                    else {
                        // The id is "win_" plus the current millisecond time. The boolean built
                        // from printersList.none is true only when no configured printer is
                        // already the main cash printer.
                        val p = PrinterConfig(
                            "win_${System.currentTimeMillis()}",
                            name, "USB / Windows", address,
                            name, isMainCashPrinter = printersList.none { it.isMainCashPrinter },
                            isOnline = !stuck
                        )
                        model.addPrinter(p); onAdded(p)
                    }
                }.padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null, so the checkbox only shows state and taps fall through
                // to the row's clickable.
                Checkbox(checked = ticked, onCheckedChange = null,
                    colors = CheckboxDefaults.colors(Color(0xFF7C3AED)))
                Column(Modifier.weight(1f)) {
                    Text(name, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Stuck is tested first, so a printer the POS already uses still shows the
                    // queue warning when three or more jobs are waiting.
                    Text(when {
                        stuck -> "⚠️ Not printing – $queued jobs waiting (check cable / power / paper)"
                        ticked -> "🟢 Ready • used by the POS"
                        else -> "🟢 Ready • tick to use it for bills / KOT"
                    }, color = Color(if (stuck) 0xFFB45309 else 0xFF15803D), fontSize = 11.sp)
                }
                // A null queue count is read as 0, so a printer whose queue depth is unknown never
                // shows this button.
                if (stuck) TextButton(onClick = {
                    Thread { val result = WindowsPrinters.clearQueue(name)
                        // clearQueue runs on a plain Thread so the click handler returns at once.
                        // A null result is reported as failure, and any other value as success.
                        onMessage(if (result == null) "Could not clear the Windows print queue." else "🧹 Old print jobs cleared for $name.")
                    }.start()
                }) { Text("Cancel JOBS") }
            }
        }
    }
}
