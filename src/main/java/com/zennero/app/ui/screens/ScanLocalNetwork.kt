/*
 * Runs PrinterUtils.scanLocalNetwork on the IO dispatcher and returns the address strings it
 * yields.
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.PrinterUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanLocalNetworkForPrinters(): List<String> = withContext(Dispatchers.IO) {
    PrinterUtils.scanLocalNetwork()
}
