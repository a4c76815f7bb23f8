/*
 * Callback that builds test page text for a printer, shows a sending notice at once, and hands the
 * send to a background thread.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.viewmodel.PosViewModel

internal class TestPageAction(
    private val printer: PrinterConfig,
    private val notificationMsg: MutableState<String?>,
    private val viewModel: PosViewModel
) : () -> Unit {
    override fun invoke() {
        val testText = PrinterUtils.generateTestPageText(printer.name, printer.address, printer.assignedStation)
        notificationMsg.value = "🖨️ Sending test page to ${printer.name}..."

        // SendTestPageTask later replaces the sending notice with its result.
        Thread(SendTestPageTask(printer, testText, viewModel, notificationMsg)).start()
    }
}
