/*
 * Calls checkFw once and maps true to "ok" and false to "blocked".
 */
package com.zennero.app.ui.screens

import kotlinx.coroutines.CoroutineScope

/** Returns "ok" or "blocked". */
internal suspend fun CoroutineScope.autoStartFirmwareStatus(
    checkFw: () -> Boolean
): String {
    val ok = checkFw()
    return if (ok) "ok" else "blocked"
}
