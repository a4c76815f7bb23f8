/*
 * Zero-argument callback that hands the queue clearing for one Windows printer name to a new
 * background thread.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearWindowsQueueAction(
    private val winName: String,
    private val notificationMsg: MutableState<String?>,
    private val queueRefresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        Thread(ClearWindowsQueueTask(winName, notificationMsg, queueRefresh)).start()
    }
}
