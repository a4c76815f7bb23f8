/*
 * Runs on a worker thread to join the PC to a printer's network, wait, check that the printer
 * answers, post a notification, then refresh every printer's status.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.data.PrinterNetwork
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.viewmodel.PosViewModel

internal class ConnectPrinterTask(
    private val printer: PrinterConfig,
    private val net: String,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String>,
) : Runnable {
    override fun run() {
        val err = PrinterNetwork.connectToPrinterNetwork(printer.address.substringBefore(':'))
        Thread.sleep(3000)
        // The online check is skipped when joining failed.
        val reachable = err == null && PrinterUtils.checkPrinterOnlineStatus(printer.address)
        notificationMsg.value = when {
            err != null -> "❌ $err"
            reachable -> "🟢 ${printer.name} is connected."
            else -> "PC joined $net.x, but the printer doesn't answer. Check its cable to the router."
        }
        viewModel.checkAllPrintersStatus(IgnoreStatusCallback)
    }
}
