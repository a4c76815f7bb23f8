/*
 * Saves the printer editor on click: it copies p with the edited values, passes the copy to
 * viewModel.updatePrinter, posts a notification and clears editingPrinter. Any PrinterConfig
 * fields not named in the copy keep p's values.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

// Confirm button of the printer editor: saves the edited fields and closes the editor.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SaveEditedPrinterButton(
    viewModel: PosViewModel,
    p: PrinterConfig,
    editCats: SnapshotStateList<String>,
    editName: androidx.compose.runtime.MutableState<String>,
    editAddress: androidx.compose.runtime.MutableState<String>,
    editMainCash: androidx.compose.runtime.MutableState<Boolean>,
    notificationMsg: androidx.compose.runtime.MutableState<String?>,
    editingPrinter: androidx.compose.runtime.MutableState<PrinterConfig?>,
) {
    // Keyed on viewModel and p so a new printer rebuilds the handler; the edit states are read
    // through .value at click time and need no key.
    Button(
        onClick = remember(viewModel, p) {
            {
                // The edited name fills both name and deviceName, toList snapshots the categories
                // so later list edits don't alter the saved config, and isConnected is reset to
                // false.
                viewModel.updatePrinter(p.copy(
                    name = editName.value,
                    address = com.zennero.app.model.PrinterUtils.normalizeAddress(editAddress.value),
                    deviceName = editName.value,
                    categoryNames = editCats.toList(),
                    printCashSummary = editMainCash.value,
                    isConnected = false
                ))
                // With editName "Kitchen" this shows "Printer 'Kitchen' updated successfully!".
                notificationMsg.value = "Printer '${editName.value}' updated successfully!"
                // The editor is cleared only after updatePrinter has been called.
                editingPrinter.value = null
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        content = ComposableSingletonsAuxiliaryScreensKt.lambda96
    )
}
