/*
 * Renders the PC printers panel as a lazy-list item, turning its edit and notification callbacks
 * into writes of the caller's editingPrinter and notificationMsg states.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

internal class PcPrintersItem(
    private val viewModel: PosViewModel,
    private val printersList: List<PrinterConfig>,
    private val editingPrinter: MutableState<PrinterConfig?>,
    private val notificationMsg: MutableState<String?>,
) {
    /** Lazy-list item body that shows the PC printers panel. */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PcPrintersPanel(
            viewModel = viewModel,
            printersList = printersList,
            onEditPrinter = remember { { editingPrinter.value = it } },
            onNotification = remember { { notificationMsg.value = it } },
        )
    }
}
