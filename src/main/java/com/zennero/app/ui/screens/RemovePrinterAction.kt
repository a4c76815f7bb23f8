/*
 * Callback that asks the view model to remove one printer by its id, then sets a fixed
 * confirmation message in the shared notification state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

private class RemovePrinterAction(
    private val viewModel: PosViewModel,
    private val printer: PrinterConfig,
    private val notificationMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewModel.removePrinter(printer.id)
        notificationMsg.value = "Printer removed."
    }
}
