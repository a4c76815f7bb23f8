/*
 * Keeps the produced PC printer list current by reloading it off the main thread in an endless
 * loop.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Reloads the installed PC printers on the IO dispatcher every 15 seconds.
suspend fun ProduceStateScope<List<Pair<String, Int?>>>.pollPcPrinters() {
    while (true) {
        value = withContext(Dispatchers.IO) { loadInstalledPrinters() }
        // The loop only ends when the producing coroutine is cancelled, which this delay observes.
        delay(15_000)
    }
}
