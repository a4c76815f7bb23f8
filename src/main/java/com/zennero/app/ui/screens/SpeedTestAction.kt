/*
 * Serves as a click callback: it posts a start notice at once, then a worker thread runs the test,
 * SpeedTestProgress writes interim updates to the same notification, and the final returned text
 * overwrites them.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import kotlin.concurrent.thread

// Runs the printer speed test on a background thread and shows its result.

internal class SpeedTestAction(
    private val notificationMsg: MutableState<String?>,
    private val printer: PrinterConfig,
) : () -> Unit {
    override fun invoke() {
        notificationMsg.value = "Speed test: printing 4 strips A-D, watch which comes out fastest..."
        thread {
            val out = PrinterUtils.speedTest(printer.address, SpeedTestProgress(notificationMsg))
            notificationMsg.value = out
        }
    }
}
