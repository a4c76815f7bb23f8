/*
 * Runs until its coroutine is cancelled: each round gets a backup token from FirebaseManager, asks
 * ServerBackup for changes after a cursor, merges them, then sleeps a second.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ServerBackup
import com.zennero.app.model.OrderRecord
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** Mirrors server orders by polling for changes about every second. Keeps an id→order map;
 * tombstones remove entries; a reported reset is passed to onReset. onOrdersUpdated fires on the
 * first result and afterwards only when something changed. */
internal suspend fun pollOrders(
    email: String,
    onReset: (Long, String) -> Unit,
    onOrdersUpdated: (List<OrderRecord>) -> Unit,
) {
    val orders = LinkedHashMap<String, OrderRecord>()
    var since = 0L
    var first = true
    while (true) {
        // No answer within 30 seconds gives null, so the round is skipped and the cursor stays
        // put.
        val changes = withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<ServerBackup.OrderChanges?> { cont ->
                FirebaseManager.backupToken { pw ->
                    if (pw == null) {
                        // A missing token ends the round with null instead of fetching.
                        if (cont.isActive) cont.resume(null)
                    } else ServerBackup.fetchOrders(email, pw, since) { cont.resume(it) }
                }
            }
        }
        if (changes != null) {
            for (o in changes.orders) orders[o.id] = o
            // A deletion counts only if this batch did not also send that id and the map really
            // held it.
            val removed = changes.deleted.filter { del ->
                changes.orders.none { it.id == del } && orders.remove(del) != null
            }
            // Trails server time by five seconds (now 100000 gives 95000); orders fetched again
            // just overwrite their entry by id.
            since = maxOf(1L, changes.now - 5_000L)
            if (changes.resetAt > 0L) onReset(changes.resetAt, changes.resetWhat)
            if (first || changes.orders.isNotEmpty() || removed.isNotEmpty()) {
                onOrdersUpdated(orders.values.sortedByDescending { it.createdAt })
                first = false
            }
        }
        delay(1_000)
    }
}
