/*
 * Rescans for LAN printers every 30 seconds until the coroutine is cancelled, publishing each
 * result and raising searching only while a scan runs.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import com.zennero.app.model.PrinterUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<String>>.searchLanPrinters(searching: MutableState<Boolean>) {
    while (true) {
        searching.value = true
        // Only the scan runs on the IO dispatcher; the state writes around it run back in the
        // caller's context.
        val found = withContext(Dispatchers.IO) { PrinterUtils.scanLocalNetwork() }
        value = found
        searching.value = false
        delay(30_000L)
    }
}
