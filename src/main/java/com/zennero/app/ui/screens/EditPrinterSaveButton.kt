/*
 * Renders the Save Printer button of the printer edit form. A click builds a copy of the edited
 * printer from the form's state holders, passes it to viewModel.updatePrinter, posts a notice and
 * clears editingPrinter.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosViewModel

class EditPrinterSaveButton(
    private val viewModel: PosViewModel,
    private val printer: PrinterConfig,
    private val cats: SnapshotStateList<String>,
    private val phones: SnapshotStateList<String>,
    private val name: MutableState<String>,
    private val address: MutableState<String>,
    private val mainCash: MutableState<Boolean>,
    private val style: MutableState<String>,
    private val notificationMsg: MutableState<String?>,
    private val editingPrinter: MutableState<PrinterConfig?>
) {
    @Composable
    operator fun invoke() {
        Button(onClick = {
            viewModel.updatePrinter(
                printer.copy(
                    name = name.value,
                    address = PrinterUtils.normalizeAddress(address.value),
                    assignedStation = name.value,
                    assignedCategories = cats.toList(),
                    isMainCashPrinter = mainCash.value,
                    // Saved edits reset the connection state
                    isOnline = false,
                    pictureStyle = style.value,
                    phones = phones.toList()
                )
            )
            notificationMsg.value = "Printer '${name.value}' updated successfully!"
            editingPrinter.value = null
        }, colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)) { Text("Save Printer") }

    }
}
