/*
 * Draws a search field and four action buttons inside a FlowRow, and every control works only by
 * writing into MutableState holders handed in by the caller, so the dialogs, progress flag and
 * notification that react to those writes live elsewhere. Check Status and both scan buttons set
 * isScanningPrinters to true before starting and clear it only when their work has finished. The
 * two scans run on plain threads; each stores its result list, clears the flag and then opens the
 * matching dialog. Add Printer only sets its dialog flag.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterUtils
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

// Printer search field and printer action buttons, laid out in a FlowRow.
internal class PrinterButtonsRow(
    private val viewModel: PosViewModel,
    private val printerSearchQuery: MutableState<String>,
    private val isScanningPrinters: MutableState<Boolean>,
    private val notificationMsg: MutableState<String?>,
    private val discoveredLanPrinters: MutableState<List<String>>,
    private val isLanScanDialogOpen: MutableState<Boolean>,
    private val discoveredUsbPrinters: MutableState<List<String>>,
    private val isUsbScanDialogOpen: MutableState<Boolean>,
    private val isAddPrinterDialogOpen: MutableState<Boolean>
) {
    /**
     * Runs as the FlowRow content.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // The field only stores the typed text in printerSearchQuery; nothing in this class
        // filters printers with it.
        OutlinedTextField(
            value = printerSearchQuery.value,
            onValueChange = { printerSearchQuery.value = it },
            modifier = Modifier.width(300.dp).heightIn(min = 46.dp),
            placeholder = { Text("Search printers") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
        )
        // weight is only reachable through FlowRowScope, hence the with block; the spacer takes
        // the leftover width so the buttons sit at the far end whenever they share the field's
        // row.
        Spacer(with(flowRowScope) { Modifier.weight(1f) })

        // Checks the status of all configured printers and reports how many are online.
        Button(
            onClick = {
                isScanningPrinters.value = true
                viewModel.checkAllPrintersStatus { online, total ->
                    notificationMsg.value = "🔍 Printer Diagnostics: $online of $total printers are online & reachable."
                    // The flag is cleared inside the callback, so it stays true until
                    // checkAllPrintersStatus reports its counts, for example online 2 and total 3
                    // giving "2 of 3 printers".
                    isScanningPrinters.value = false
                }
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
        ) { Text("Check Status") }

        // Scans the local network for printers on a background thread.
        Button(
            onClick = {
                isScanningPrinters.value = true
                Thread {
                    // The list is stored before the flag is cleared and the dialog opened, so the
                    // dialog already has the new results when it appears.
                    discoveredLanPrinters.value = PrinterUtils.scanLocalNetwork()
                    isScanningPrinters.value = false
                    isLanScanDialogOpen.value = true
                }.start()
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0D9488))
        ) { Text("Find LAN Printers") }

        // Lists the printers installed in Windows on a background thread.
        Button(
            onClick = {
                isScanningPrinters.value = true
                Thread {
                    // Same order as the LAN scan, but the list comes from the printers installed
                    // in Windows, and the USB dialog opens with it.
                    discoveredUsbPrinters.value = WindowsPrinters.installed()
                    isScanningPrinters.value = false
                    isUsbScanDialogOpen.value = true
                }.start()
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7C3AED))
        ) { Text("PC Printers") }

        // Opens the add-printer dialog.
        Button(
            onClick = { isAddPrinterDialogOpen.value = true },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
        ) { Text("Add Printer") }
    }
}
