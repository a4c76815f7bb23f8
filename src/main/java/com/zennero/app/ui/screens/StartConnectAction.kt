/*
 * Shows a progress notice first, then starts ConnectPrinterTask on a new thread so the caller
 * never blocks for the join and its three-second wait.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

internal class StartConnectAction(
    private val net: String,
    private val notificationMsg: MutableState<String>,
    private val printer: PrinterConfig,
    private val viewModel: PosViewModel,
) : () -> Unit {
    override fun invoke() {
        notificationMsg.value = "Connecting this PC to $net.x… Windows will ask for permission (choose Yes)."
        Thread(ConnectPrinterTask(printer, net, viewModel, notificationMsg)).start()
    }
}
