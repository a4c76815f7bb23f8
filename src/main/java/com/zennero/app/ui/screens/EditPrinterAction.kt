/*
 * Callback that marks a printer as the one being edited by storing it in the shared editing state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig

private class EditPrinterAction(
    private val printer: PrinterConfig,
    private val editingPrinter: MutableState<PrinterConfig>
) : () -> Unit {
    override fun invoke() {
        editingPrinter.value = printer
    }
}
