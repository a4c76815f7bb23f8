package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.PrinterConfig
import com.zennero.app.viewmodel.PosViewModel

// Tells the user that the PC is joining the printer's network, then does the
// blocking work on a worker thread.
internal class ConnectNetworkAction(
    private val net: String,
    private val notificationMsg: MutableState<String?>,
    private val printer: PrinterConfig,
    private val viewModel: PosViewModel
) : Function0<Unit> {
    /**
     * The message is set first, on the calling thread, so it shows during the blocking join; the
     * worker later replaces it with the result.
     */
    override fun invoke() {
        notificationMsg.value =
            "Connecting this PC to $net.x… Windows will ask for permission (choose Yes)."
        Thread(ConnectNetworkRunnable(printer, net, viewModel, notificationMsg)).start()
    }
}
