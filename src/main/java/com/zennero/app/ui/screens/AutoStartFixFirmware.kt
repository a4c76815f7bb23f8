package com.zennero.app.ui.screens

import kotlinx.coroutines.CoroutineScope

/** Runs fixFw and returns its result. */
internal suspend fun CoroutineScope.autoStartFixFirmware(
    fixFw: () -> Boolean
): Boolean = fixFw()
