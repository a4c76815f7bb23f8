/*
 * Serves as a no-argument click callback whose single effect is writing the captured printer into
 * the shared editingPrinter state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PrinterConfig

/** Opens the printer editor dialog for the tapped printer. */

internal class OpenPrinterEditorAction(
    private val printer: PrinterConfig,
    private val editingPrinter: MutableState<PrinterConfig?>,
) : () -> Unit {
    override fun invoke() {
        editingPrinter.value = printer
    }
}
