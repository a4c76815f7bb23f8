/*
 * Clears one Windows printer's queue, posts the outcome to the notification state, then increments
 * the refresh counter.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.data.WindowsPrinters

internal class ClearWindowsQueueTask(
    private val winName: String,
    private val notificationMsg: MutableState<String?>,
    private val queueRefresh: MutableState<Int>
) : Runnable {
    override fun run() {
        val cleared = WindowsPrinters.clearQueue(winName)
        // A null result from clearQueue is treated as failure; any other value counts as cleared.
        notificationMsg.value = if (cleared == null) "Could not clear the Windows print queue."
                                else "🧹 Old print jobs cleared for $winName."
        queueRefresh.value = queueRefresh.value + 1
    }
}
