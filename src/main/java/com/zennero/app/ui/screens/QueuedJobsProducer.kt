/*
 * Producer for produceState that loads the queuedJobs number for one Windows printer.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.ProduceStateScope

import com.zennero.app.data.WindowsPrinters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class QueuedJobsProducer(private val winName: String) : suspend ProduceStateScope<Int>.() -> Unit {
        /**
         * withContext runs the lookup on the IO dispatcher and only then publishes the value.
         */
        override suspend fun invoke(p1: ProduceStateScope<Int>) { p1.value = withContext(Dispatchers.IO) { WindowsPrinters.queuedJobs(winName) } }
    }
