/*
 * Menu callback that stores a printer into a nullable editing state, marking it as the printer
 * being edited.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig

private class EditPrinterFromMenuAction(
    private val printer: PrinterConfig,
    private val editingPrinter: MutableState<PrinterConfig?>
) : () -> Unit {
    override fun invoke() {
        editingPrinter.value = printer
    }
}
