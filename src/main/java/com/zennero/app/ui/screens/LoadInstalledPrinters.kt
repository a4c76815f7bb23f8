package com.zennero.app.ui.screens

import com.zennero.app.data.WindowsPrinters

/** Installed Windows printers + queue depth, for the USB section. */
suspend fun loadInstalledPrinters(): List<Pair<String, Int?>> = WindowsPrinters.installed().map { it to WindowsPrinters.queuedJobs(it) }
