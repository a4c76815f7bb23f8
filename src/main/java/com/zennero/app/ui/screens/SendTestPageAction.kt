/*
 * Works as a click callback: the page text is built and a sending notice posted on the calling
 * thread, then a worker thread checks reachability and prints, picks one of three messages, and
 * finally refreshes every printer's status.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.viewmodel.PosViewModel
import kotlin.concurrent.thread

/**
 * Sends a generated test page to the printer on a background thread and
 * reports the outcome.
 */

internal class SendTestPageAction(
    private val printer: PrinterConfig,
    private val notificationMsg: MutableState<String?>,
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        val text = PrinterUtils.generateTestPageText(printer.name, printer.address, printer.assignedStation)
        notificationMsg.value = "\ud83d\udda8\ufe0f Sending test page to ${printer.name}..."
        thread {
            // The && short-circuits, so nothing is sent when the online check fails, and a failure
            // from either step leads to the same error branches.
            val ok = PrinterUtils.checkPrinterOnlineStatus(printer.address) && PrinterUtils.sendPrintData(printer.address, text)
            // Failures split by address kind: addresses that WindowsPrinters recognises get
            // local-hardware advice, and all others get a network message built from localSubnets,
            // with each entry suffixed ".x".
            val msg = if (ok) {
                "\ud83d\udda8\ufe0f Test page sent to ${printer.name} (${printer.address})!"
            } else if (WindowsPrinters.isWindowsAddress(printer.address)) {
                "\u274c ${printer.name} is not printing. Check the USB cable, power and paper, then clear stuck jobs."
            } else {
                // List this PC's subnets, so a printer sitting on a different
                // segment is easy to spot.
                val networks = PrinterUtils.localSubnets().joinToString(" / ") { "$it.x" }
                "\u274c No printer answers at ${printer.address}. This PC is on " +
                    "${networks.ifBlank { "no network" }}. Check the printer's cable and " +
                    "its IP (print its self-test page)."
            }
            notificationMsg.value = msg
            // Refresh the status of every printer after the test.
            viewModel.checkAllPrintersStatus(IgnoreProgress)
        }
    }
}
