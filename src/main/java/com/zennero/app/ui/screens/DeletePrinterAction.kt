/*
 * Click callback that removes the printer through the view model by its id and then sets a
 * confirmation notice, in that order.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

internal class DeletePrinterAction(
    private val viewModel: PosViewModel,
    private val printer: PrinterConfig,
    private val notificationMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.removePrinter(printer.id)
        notificationMsg.value = "Printer removed."
    }
}
