/*
 * Renders the editor's dismiss button, whose click only sets editingPrinter to null; the edit
 * field states are left as they are, so nothing is passed on for saving.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zennero.app.model.PrinterConfig

// Dismiss button of the printer editor: closes it without saving.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun CancelPrinterEditButton(
    editingPrinter: androidx.compose.runtime.MutableState<PrinterConfig?>,
) {
    // The click lambda is remembered once, so recompositions reuse the same handler.
    TextButton(
        onClick = remember {
            { editingPrinter.value = null }
        },
        content = ComposableSingletonsAuxiliaryScreensKt.lambda97
    )
}
