/*
 * Renders the confirm button of the add-printer dialog. On click it reads the dialog's form state,
 * which the caller passes in as MutableState and SnapshotStateList objects, builds a PrinterConfig
 * from it and hands that config to the view model. The address is stored only after
 * PrinterUtils.normalizeAddress has processed it. The form fields themselves are left as they are;
 * the only state the button writes is the notification message and the dialog-open flag.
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

// Adds the new printer when a name is set, then closes the add-printer dialog.
class AddPrinterConfirmButton(
    private val viewModel: PosViewModel,
    private val newCats: SnapshotStateList<String>,
    private val newPhones: SnapshotStateList<String>,
    private val newPrinterName: MutableState<String>,
    private val newConnectionType: MutableState<String>,
    private val newAddress: MutableState<String>,
    private val isMainCashPrinter: MutableState<Boolean>,
    private val notificationMsg: MutableState<String?>,
    private val isAddPrinterDialogOpen: MutableState<Boolean>
) {
    /**
     * Because invoke is an operator, an instance is called like a function. That call must happen
     * inside a composable scope.
     */
    @Composable
    operator fun invoke() {
                        // The dialog closes on every click, even when the name is blank. A blank
                        // or whitespace-only name therefore dismisses the dialog without adding a
                        // printer or setting any message.
                        Button(
                            onClick = {
                                if (newPrinterName.value.isNotBlank()) {
                                    // The id is "p_" followed by the current milliseconds. The
                                    // printer name fills both name and assignedStation. toList
                                    // copies the selected categories and phones, so later edits
                                    // to newCats and newPhones leave this config unchanged.
                                    val newP = PrinterConfig(
                                        id = "p_" + System.currentTimeMillis(),
                                        name = newPrinterName.value,
                                        connectionType = newConnectionType.value,
                                        address = PrinterUtils.normalizeAddress(newAddress.value),
                                        assignedStation = newPrinterName.value,
                                        assignedCategories = newCats.toList(),
                                        isMainCashPrinter = isMainCashPrinter.value,
                                        phones = newPhones.toList()
                                    )
                                    // The view model receives the config only inside the non-blank
                                    // branch. It is called before the notification text is set.
                                    viewModel.addPrinter(newP)
                                    // The name is read at click time and is not trimmed. A name of
                                    // "Kitchen" gives "Printer 'Kitchen' added successfully!", and
                                    // any leading or trailing spaces would appear inside the
                                    // quotes.
                                    notificationMsg.value = "Printer '${newPrinterName.value}' added successfully!"
                                }
                                isAddPrinterDialogOpen.value = false
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
                        ) { Text("Add Printer") }
    }
}
