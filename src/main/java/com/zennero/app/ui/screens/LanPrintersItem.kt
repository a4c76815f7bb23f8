/*
 * Renders the LAN printers panel as a lazy-list item; choosing a printer to edit stores it in the
 * caller's editingPrinter state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

internal class LanPrintersItem(
    private val viewModel: PosViewModel,
    private val printersList: List<PrinterConfig>,
    private val editingPrinter: MutableState<PrinterConfig?>,
) {
    /** Lazy-list item body that shows the LAN printers panel. */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LanPrintersPanel(
            viewModel = viewModel,
            printersList = printersList,
            onEditPrinter = remember { { editingPrinter.value = it } },
        )
    }
}
