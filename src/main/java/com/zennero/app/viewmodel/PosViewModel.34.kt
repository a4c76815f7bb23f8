/*
 * Keeps this device's order list and catalogue in step with other devices on the local network. On
 * the desktop it starts a LAN hub, passing lambdas that read the current orders and catalogue JSON
 * and route incoming orders and catalogue text. It also runs a one-second loop that refreshes and
 * flushes peers, polls peer changes and, on alternate ticks, pulls peer orders. Other devices run
 * a simpler loop that fetches peer orders every second. Single peer orders are merged into
 * _uiState and saved with LocalPosStorage. Orders sent to the hub get a free order number under
 * orderNoLock.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderNumbers
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class PosViewModel : ViewModel() {
    /**
     * Written from LAN callbacks and read elsewhere, so it is volatile for cross-thread
     * visibility; cleared when a LAN catalogue is applied.
     */
    @Volatile
    internal var catalogDirty: Boolean = false
    private var lanJob: Job? = null
    /**
     * Compared with the "at" field of incoming LAN catalogues; only strictly newer ones are
     * applied.
     */
    @Volatile
    internal var catalogEditedAt: Long = 0L
    /**
     * Maps order id to the time it was deleted in the cloud; the hub loop reads and prunes it
     * while synchronized on the map.
     */
    private val deletedByCloud = HashMap<String, Long>()
    /**
     * Serialises lanOrderReceived so that two concurrent orders cannot both take the same free
     * number.
     */
    private val orderNoLock = Any()

    /** Merges an order pushed by a LAN peer into the local order list. */
    private fun lanPeerOrderReceived(incoming: OrderRecord, fromPhone: Boolean) {
        val s = _uiState.value
        if (licenseBlocks()) return
        // Branch devices drop orders belonging to other branches.
        if (s.isBranchDevice && incoming.branchId != s.branchId) return
        // Orders created before the last data reset are stale and ignored.
        val resetAt = LocalStore.loadConfig()["dataResetSeen"]?.toLongOrNull() ?: 0L
        // The range starts at 1, so orders with createdAt 0 are kept: with resetAt 5000, createdAt
        // 4999 is dropped and 0 is kept.
        if (resetAt != 0L && incoming.createdAt in 1 until resetAt) return
        // Ids known before insertion, so autoPrintRemoteOrders can tell new orders from known
        // ones.
        val knownBefore = s.ordersList.mapTo(HashSet()) { it.id }
        val existing = s.ordersList.firstOrNull { it.id == incoming.id }
        if (existing == null) {
            // Re-checks the id inside update because another thread may have added it since s was
            // read; paid orders do not mark a table.
            _uiState.update { st ->
                if (st.ordersList.any { it.id == incoming.id }) st
                else st.copy(
                    tables = if (incoming.isPaid) st.tables else markTableFor(st.tables, incoming),
                    ordersList = listOf(incoming) + st.ordersList
                )
            }
            // Only unpaid orders print: those from a phone are auto-printed and the rest are
            // flagged noAutoPrint.
            if (!incoming.isPaid) {
                if (fromPhone) {
                    autoPrintRemoteOrders(listOf(incoming), knownBefore)
                } else {
                    noAutoPrint(listOf(incoming.id))
                }
            }
        } else {
            // A paid order is never reopened by an unpaid copy.
            if (existing.isPaid && !incoming.isPaid) return
            // Keeps the local creation time unless it is 0, and keeps the local order number
            // unless it is blank.
            val createdAt = existing.createdAt.takeIf { it > 0L } ?: incoming.createdAt
            val merged = incoming.copy(
                createdAt = createdAt,
                orderNo = existing.orderNo.ifBlank { incoming.orderNo }
            )
            // Skips the state update and save when the merge changes nothing.
            if (merged == existing) return
            _uiState.update { st ->
                st.copy(ordersList = st.ordersList.map { if (it.id == merged.id) merged else it })
            }
        }
        // Persists under savedEmail after either branch.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
    }

    /** Applies a catalogue sent over LAN when it is newer than the local edit. */
    private fun lanCatalogReceived(
        text: String,
        applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
    ) {
        // Malformed text is ignored silently.
        val obj = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        val at = obj.optLong("at", 0L)
        // With at = 200 and catalogEditedAt = 150 the catalogue is applied; an equal value is not.
        if (at > catalogEditedAt) {
            val (categories, items, tables) = LocalPosStorage.catalogFromJson(obj)
            // A catalogue with neither categories nor items leaves the local one untouched.
            if (categories.isNotEmpty() || items.isNotEmpty()) {
                catalogDirty = false
                applyCatalog(categories, items, tables)
                syncCatalogWithCloud(true, at)
            }
        }
    }

    private fun startLanSync(
        email: String,
        handleOrders: (List<OrderRecord>, Boolean) -> Unit,
        applyCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
    ) {
        // Cancels any earlier loop first so that only one runs; a blank email leaves none running.
        lanJob?.cancel()
        if (email.isBlank()) return
        LanSync.setStore(email)
        if (PlatformHooks.isDesktop()) {
            // The desktop acts as the LAN hub.
            LanSync.startHub(
                { _uiState.value.ordersList },
                { lanCatalogJson(_uiState.value).toString() },
                { o, fromPhone -> lanPeerOrderReceived(o, fromPhone) },
                { o -> lanOrderReceived(o) },
                { text -> lanCatalogReceived(text, applyCatalog) }
            )
            // Runs until lanJob is cancelled or the scope ends; exceptions are swallowed so one
            // failed round does not stop the loop.
            lanJob = viewModelScope.launch(Dispatchers.IO) {
                var tick = 0
                while (true) {
                    try {
                        LanSync.refreshPeers()
                        LanSync.flushPeers()
                        LanSync.pollPeerChanges { o, fromPhone -> lanPeerOrderReceived(o, fromPhone) }
                        // Pull peer orders every second tick.
                        if (tick++ % 2 == 0 && LanSync.hasPeers()) {
                            val now = System.currentTimeMillis()
                            // Orders deleted in the cloud stay ignored for 15 minutes.
                            val recentlyDeleted = synchronized(deletedByCloud) {
                                deletedByCloud.entries.removeAll { now - it.value > 900_000L }
                                deletedByCloud.keys.toSet()
                            }
                            val localById = _uiState.value.ordersList.associateBy { it.id }
                            val fresh = LanSync.fetchPeerOrders()
                                .filter { it.id !in recentlyDeleted }
                                .filter { remote ->
                                    val local = localById[remote.id]
                                    // Keeps orders unknown here, or paid remotely while still
                                    // unpaid locally; if both copies are unpaid, the remote one is
                                    // dropped.
                                    local == null || (remote.isPaid && !local.isPaid)
                                }
                                .distinctBy { it.id }
                            if (fresh.isNotEmpty()) {
                                // Pulled orders are flagged not to auto-print before being handed
                                // on with fromPhone false.
                                noAutoPrint(fresh.map { it.id })
                                handleOrders(fresh, false)
                            }
                        }
                    } catch (e: Exception) {
                    }
                    delay(1000L)
                }
            }
            return
        }
        LanSync.setOnHubFound {
            showSnackBar("\ud83d\udcf6 Connected to the shop PC over Wi-Fi \u2014 orders sync even without internet.")
        }
        // On non-hub devices every fetched order goes to handleOrders, without the deletion and
        // known-order filters the hub uses.
        lanJob = viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                try {
                    LanSync.refreshPeers()
                    LanSync.flushPeers()
                    val orders = LanSync.fetchPeerOrders()
                    if (orders.isNotEmpty()) {
                        handleOrders(orders, false)
                    }
                } catch (e: Exception) {
                }
                delay(1000L)
            }
        }
    }

    /** Gives a new order the next free number when its number is already taken on the same business day. */
    private fun withFreeOrderNo(o: OrderRecord): OrderRecord {
        fun noOf(record: OrderRecord): String = record.orderNo.ifBlank { OrderNumbers.stored(record.id) }

        val orders = _uiState.value.ordersList
        // Orders without a number, or whose id is already held, are returned unchanged.
        if (o.orderNo.isBlank()) return o
        if (orders.any { it.id == o.id }) return o
        // Ids with no business day are returned unchanged.
        val day = BusinessDay.idDay(o.id) ?: return o
        val sameDay = orders.filter { BusinessDay.idDay(it.id) == day }
        if (sameDay.none { noOf(it) == o.orderNo }) return o
        // Same-day numbers "3" and "7" with an incoming "3" give max(3, 7, 3) + 1 = 8; non-numeric
        // numbers are ignored, so the result is 1 when none parse.
        val next = ((sameDay.mapNotNull { noOf(it).toIntOrNull() } + (o.orderNo.toIntOrNull() ?: 0)).maxOrNull() ?: 0) + 1
        // Records the new number against the order id.
        OrderNumbers.remember(o.id, next.toString(), true)
        return o.copy(orderNo = next.toString())
    }

    private fun lanOrderReceived(incoming: OrderRecord) {
        // Holds the lock across numbering and insertion, so choosing a number and adding the order
        // happen together.
        synchronized(orderNoLock) {
            lanOrderReceivedInner(withFreeOrderNo(incoming))
        }
    }
}
