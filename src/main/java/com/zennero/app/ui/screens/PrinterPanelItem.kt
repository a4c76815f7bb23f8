/*
 * Adapts PcPrintersPanel to a lazy-list item function: invoke ignores the item scope, composer and
 * int, and passes the view model and printer list along with two setters.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

// Delegates to PcPrintersPanel.
internal class PrinterPanelItem(
    private val viewModel: PosViewModel,
    private val printersList: List<PrinterConfig>,
    private val editingPrinter: MutableState<PrinterConfig?>,
    private val notificationMsg: MutableState<String>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        // The first lambda stores the printer chosen for editing in editingPrinter, the second
        // stores the panel's message in notificationMsg.
        PcPrintersPanel(
            viewModel,
            printersList,
            { editingPrinter.value = it },
            { notificationMsg.value = it })
    }
}
