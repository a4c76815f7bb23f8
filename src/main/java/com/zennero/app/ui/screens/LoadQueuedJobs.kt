/*
 * Fills a produceState value with the printer's queued-jobs result, read on the IO dispatcher; a
 * null result stays null.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.ProduceStateScope

import com.zennero.app.data.WindowsPrinters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Int?>.loadQueuedJobs(winName: String) {
    value = withContext(Dispatchers.IO) { WindowsPrinters.queuedJobs(winName) }
}
