/*
 * Background job that sends a test page, reports the result through the notification state, then
 * starts a printer status recheck with a no-op callback.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.viewmodel.PosViewModel

internal class SendTestPageTask(
    private val printer: PrinterConfig,
    private val testText: String,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>
) : Runnable {
    override fun run() {
        // The && short-circuits, so no data is sent when the online check fails.
        val sent = PrinterUtils.checkPrinterOnlineStatus(printer.address) &&
                   PrinterUtils.sendPrintData(printer.address, testText)
        notificationMsg.value = when {
            sent -> "🖨️ Test page sent to ${printer.name} (${printer.address})!"
            // Failures split by address type: Windows addresses get USB and stuck-job advice;
            // others list the local subnets, such as 192.168.1.x, or "no network" when the joined
            // list is blank.
            WindowsPrinters.isWindowsAddress(printer.address) ->
                "❌ ${printer.name} is not printing. Check the USB cable, power and paper, then clear stuck jobs."
            else -> "❌ No printer answers at ${printer.address}. This PC is on ${PrinterUtils.localSubnets().joinToString(" / ", transform = SubnetLabel).ifBlank { "no network" }}. Check the printer's cable and its IP (print its self-test page)."
        }
        viewModel.checkAllPrintersStatus(IgnoreStatusUpdate)
    }
}
