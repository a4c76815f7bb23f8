/*
 * Click handler that runs ClearQueueTask on a new thread so clearing the Windows queue never
 * blocks the caller.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

internal class StartClearQueueAction(
    private val winName: String,
    private val notificationMsg: MutableState<String>,
    private val queueRefresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        Thread(ClearQueueTask(winName, notificationMsg, queueRefresh)).start()
    }
}
