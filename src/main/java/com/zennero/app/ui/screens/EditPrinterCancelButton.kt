/*
 * Renders the Cancel button of the printer edit form, which clears editingPrinter without sending
 * anything to the view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.components.Text

class EditPrinterCancelButton(
    private val editingPrinter: MutableState<PrinterConfig?>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            editingPrinter.value = null
        }) { Text("Cancel") }

    }
}
