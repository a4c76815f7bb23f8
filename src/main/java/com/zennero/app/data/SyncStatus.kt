/*
 * Holds one shared pending count that starts at zero and can be observed as a state flow.
 */
package com.zennero.app.data

import kotlinx.coroutines.flow.MutableStateFlow

/** Live count of local changes still waiting to be synced. */
object SyncStatus {
    val pending = MutableStateFlow(0)
}
