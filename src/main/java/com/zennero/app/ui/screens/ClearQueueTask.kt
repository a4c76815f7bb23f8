/*
 * Clears a Windows printer's queue on a worker thread and reports the outcome.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.data.WindowsPrinters

internal class ClearQueueTask(
    private val winName: String,
    private val notificationMsg: MutableState<String>,
    private val queueRefresh: MutableState<Int>,
) : Runnable {
    override fun run() {
        val jobs = WindowsPrinters.clearQueue(winName)
        // A null result from clearQueue counts as failure.
        notificationMsg.value = if (jobs == null) "Could not clear the Windows print queue."
        else "🧹 Old print jobs cleared for $winName."
        // The counter changes even on failure, so anything keyed on it reloads.
        queueRefresh.value = queueRefresh.value + 1
    }
}
