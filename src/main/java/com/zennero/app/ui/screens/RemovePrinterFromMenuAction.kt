/*
 * Menu callback that removes the given printer through the view model using only its id, then
 * shows a fixed removal notice in the notification state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

private class RemovePrinterFromMenuAction(
    private val viewModel: PosViewModel,
    private val printer: PrinterConfig,
    private val notificationMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewModel.removePrinter(printer.id)
        notificationMsg.value = "Printer removed."
    }
}
