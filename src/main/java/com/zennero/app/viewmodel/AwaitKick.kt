/*
 * Suspends until one signal arrives on kick, consuming it from the channel.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.channels.Channel

internal suspend fun awaitKick(kick: Channel<Unit>) {
    kick.receive()
}
