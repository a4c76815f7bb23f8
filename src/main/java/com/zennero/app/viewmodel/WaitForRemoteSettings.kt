/*
 * Polls remoteSettingsSeen every 200 ms and returns once it is true; cancellation stops the wait.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.delay

internal suspend fun waitForRemoteSettings(model: PosViewModel) {
    while (!model.remoteSettingsSeen) delay(200)
}
