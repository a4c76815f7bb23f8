/*
 * Refreshes nowMs every 30 seconds; the first refresh comes only after one full delay.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun tickOrdersClock(nowMs: MutableState<Long>) {
    while (true) {
        delay(30_000L)
        nowMs.value = System.currentTimeMillis()
    }
}
