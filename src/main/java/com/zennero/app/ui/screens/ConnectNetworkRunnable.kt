package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.data.PrinterNetwork
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.viewmodel.PosViewModel

import kotlin.text.substringBefore

// Joins the printer's network, waits for it to settle, reports whether the
// printer answers, then refreshes the status of all printers.
internal class ConnectNetworkRunnable(
    private val printer: PrinterConfig,
    private val net: String,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>
) : Runnable {
    /**
     * Blocks for at least three seconds, so it must run off the UI thread.
     */
    override fun run() {
        val err = PrinterNetwork.connectToPrinterNetwork(printer.address.substringBefore(':'))
        // Give the new network a moment to settle before probing the printer.
        Thread.sleep(3000)
        // The probe is skipped when joining failed, so an error never shows as reachable.
        val reachable = err == null && PrinterUtils.checkPrinterOnlineStatus(printer.address)
        notificationMsg.value =
            if (err != null) "❌ $err"
            else if (reachable) "🟢 ${printer.name} is connected."
            else "PC joined $net.x, but the printer doesn't answer. " +
                "Check its cable to the router."
        // The status refresh runs whatever the outcome.
        viewModel.checkAllPrintersStatus(PrinterStatusCallback)
    }
}
