/*
 * Runs forever, one pass per second, syncing with the LAN hub. Each pass pushes pending orders and
 * pulls the hub's order mirror into handleOrders. It then drops locally-open orders the mirror has
 * stopped carrying. Every third fetched pass it also reconciles the catalog against the view
 * model's catalogEditedAt and catalogDirty, either pushing ours or applying the hub's. Any
 * exception abandons the rest of that pass.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** LAN loop: our pending orders up, the hub's orders and the menu down, once a second. */
private suspend fun PosViewModel.lanSyncLoop(
    handleOrders: (List<OrderRecord>, Boolean) -> Unit,
    applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
) {
    var catSig = 0                                  // last catalog content applied
    // Advances only when the mirror was fetched, because the && short-circuits, so the first
    // successful pass (tick 0) also checks the catalog.
    var tick = 0
    // Consecutive-miss counters for open orders that are absent from the
    // hub mirror. See the prune block below.
    val missing = HashMap<String, Int>()
    while (true) {
        try {
            LanSync.flush()                          // our pending orders → hub
            val list = LanSync.fetchOrders()         // hub mirror (theirs + ours)
            if (!list.isNullOrEmpty()) handleOrders(list, false)
            // Any locally-open order the mirror no longer carries is dropped,
            // but only once it has been missing for 6 consecutive ticks
            // (~6s at 1s/tick); its counter is forgotten as soon as it shows
            // up again.
            if (list != null) {
                val seen = list.mapTo(HashSet()) { it.id }
                val now = System.currentTimeMillis()
                val local = LanSync.pendingIds()
                // Orders confirmed through the cloud are never treated as gone.
                val cloudIds = synchronized(cloudOrderIds) { cloudOrderIds.toSet() }
                // Locally-open, not pending, older than two minutes (or without
                // a creation time) and absent from the mirror this tick.
                val missThisTick = _uiState.value.ordersList
                    .filter { it.isOpen && it.id !in seen && it.id !in local && it.id !in cloudIds
                        && (it.createdAt <= 0L || now - it.createdAt > 120000L) }
                    .map { it.id }.toSet()
                // Orders that are no longer missing lose their counters.
                missing.keys.retainAll(missThisTick)
                // Example: an order absent for six passes in a row counts 1 through 6 and is
                // confirmed below on the sixth; one reappearance clears its count.
                for (id in missThisTick) missing[id] = (missing[id] ?: 0) + 1
                val confirmed = missing.filterValues { it >= 6 }.keys
                if (confirmed.isNotEmpty()) {
                    confirmed.forEach { missing.remove(it) }
                    _uiState.update { st -> st.copy(ordersList = st.ordersList.filter { it.id !in confirmed }) }
                    // Saved from the state read after the update, so the pruned list is what gets
                    // persisted.
                    LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
                }
            }
            // Every third tick the catalog is reconciled by its edit stamp.
            if (list != null && tick++ % 3 == 0) {
                LanSync.fetchCatalog()?.let { txt ->
                    val root = JSONObject(txt)
                    // Only categories and menu items feed the signature. A missing array adds an
                    // empty string, and table-only changes leave the signature unchanged.
                    val h = ((root.optJSONArray("categories")?.toString() ?: "") +
                            (root.optJSONArray("menuItems")?.toString() ?: "")).hashCode()
                    val mEdited = root.optLong("at", 0L)
                    when {
                        // A stamp of 0 (absent) never matches this range. Example: hub 100 and
                        // ours 200 means ours is pushed.
                        mEdited in 1..<catalogEditedAt -> {
                            // Ours is newer than the master's mirror — push ours
                            // up instead of letting the older copy win.
                            if (catalogDirty || h != catSig) {
                                LanSync.sendCatalog(lanCatalogJson(_uiState.value).toString(), false)
                            }
                        }
                        // Reached when the hub's stamp is equal, newer or absent, and only if its
                        // content differs from the last applied.
                        h != catSig -> {
                            // Master's is the same age or newer — take it.
                            val (cats, items, tables) = LocalPosStorage.catalogFromJson(root)
                            // An empty catalog is ignored and catSig stays unchanged, so it is
                            // rechecked on every third pass.
                            if (cats.isNotEmpty() || items.isNotEmpty()) {
                                catSig = h
                                // Dirtiness is only cleared by an edit strictly
                                // newer than ours.
                                if (mEdited > catalogEditedAt) {
                                    catalogDirty = false; catalogEditedAt = mEdited
                                    LocalStore.updateConfig(
                                        mapOf("catalogEditedAt" to mEdited.toString()))
                                }
                                applyCatalog(cats, items, tables)
                            }
                        }
                    }
                    // Runs after either branch, even when nothing differed.
                    LanSync.flushCatalog()
                }
            }
        } catch (_: Exception) { /* retried next tick */ }
        // Sits outside the try, so a failing pass still waits a second before retrying.
        delay(1_000)
    }
}
