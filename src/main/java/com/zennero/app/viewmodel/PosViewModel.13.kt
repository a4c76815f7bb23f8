/*
 * Handles two feeds: QR table requests arriving as Firebase snapshots, and attendance punches
 * pulled from terminals on the desktop POS. applyTableRequests cleans up old request nodes, closes
 * delivered dispatch jobs, then announces and publishes the active requests into the UI state.
 * startHrBridge subscribes to the HR-dashboard device list and starts one IO loop that calls
 * pullHrPunches every minute. That loop reads hrDevices (written by the Firebase listener) and
 * localTerminals (written by reloadHrTerminals). Per-device read positions are kept in LocalStore,
 * so pulls resume across restarts.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HealthLog
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.PunchEvent
import com.zennero.app.data.TableQr
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.TerminalSettingsStore
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class PosViewModel : ViewModel() {

    // Ids of table requests that already got a popup and bell.
    private val announcedRequestIds = mutableSetOf<String>()

    /**
     * Snapshots for any QR id other than the current one are ignored.
     */
    private fun applyTableRequests(qrId: String, branchKey: String, obj: JSONObject?) {
        val st = _uiState.value
        if (qrId != st.qrId) return
        val now = System.currentTimeMillis()
        // Garbage-collect answered or stale requests so old rows don't
        // pile up in Firebase. A settled reply (accepted/done/rejected)
        // is deleted after a 20-minute grace.
        obj?.keys()?.asSequence()?.toList()?.forEach { id ->
            val node = obj.optJSONObject(id)
            // A missing createdAt reads as 0, so a settled node without it counts as older than 20
            // minutes and is deleted on the first pass.
            val createdAt = node?.optLong("createdAt", 0L) ?: 0L
            val settled = node != null &&
                node.optString("status") in setOf("accepted", "done", "rejected")
            // Rider-trip stage, timed from when it entered the stage (tripAt).
            val trip = node?.optString("trip") ?: ""
            val tripAt = node?.optLong("tripAt", 0L) ?: 0L
            // Trip stages are tested before status, so a settled request with a trip uses the trip
            // timing. Example: assigned, createdAt 10:00, tripAt 12:00 is stale only after 16:00.
            val stale = when {
                trip == "assigned" || trip == "onway" ->
                    now - maxOf(createdAt, tripAt) > 4 * 3_600_000L   // stuck: 4h
                trip.isNotEmpty() ->
                    // Any other stage is removed 15 minutes after tripAt;
                    // without tripAt it can't be timed, so leave it alone.
                    tripAt > 0L && now - tripAt > 15 * 60_000L
                settled -> now - createdAt > 20 * 60_000L
                else -> false
            }
            // Anything over 12 hours old goes regardless of status, except assigned or onway
            // trips, which only the 4-hour rule above can remove.
            val absurd = createdAt > 0L && now - createdAt > 12 * 3_600_000L &&
                !(trip == "assigned" || trip == "onway")
            // Deletion does not change obj, so these nodes are still parsed in this same pass.
            if (node == null || stale || absurd)
                FirebaseManager.deleteTableRequest(qrId, branchKey, id)
            // A rider marked the trip delivered: close the matching,
            // still open dispatch job for this order.
            if (trip == "delivered") {
                // Dispatch job ids are the request id, an underscore, then the driverId; a missing
                // driverId gives an id ending in the underscore.
                val job = st.deliveryJobs.firstOrNull {
                    it.id == "${id}_${node?.optString("driverId")}" && !it.delivered
                }
                job?.let { markDelivered(it.id) }
            }
        }
        // Waits until the menu is loaded, because parsing needs the items. A null snapshot still
        // passes, so an empty node clears the list.
        if (st.allMenuItems.isEmpty() && obj != null) return
        val all = TableQr.parseRequests(
            obj, st.allMenuItems,
            st.tables, st.offers,
        )
        // Only new and seen requests stay in the UI; accepted, done and rejected drop out here.
        val active = all.filter { it.status == "new" || it.status == "seen" }
        rememberOnlineOrders(active)
        // Popup + bell for any request not announced before — derived from
        // the list itself, not a "loaded yet" flag.
        val fresh = active.filter { announcedRequestIds.add(it.id) }
        // Mark fresh requests as 'seen' so the popup stops repeating.
        fresh.filter { it.status == "new" }.forEach { newOne ->
            FirebaseManager.setTableRequestStatus(qrId, branchKey, newOne.id, "seen")
        }
        // One bell covers however many fresh requests arrived in this snapshot.
        if (fresh.isNotEmpty()) {
            ringBell()
            announceTableRequests(fresh, st.allMenuItems)
        }
        // Each fresh request also gets its own system notice.
        fresh.forEach { r ->
            val title = if (r.isLink) "🍽️ Menu order · ${r.customerName.ifBlank { "customer" }}"
                else when (r.type) {
                    "order" -> "🛎️ ${r.tableName}: new order"
                    "bill" -> "🧾 ${r.tableName} wants the bill"
                    else -> "🔔 ${r.tableName} is calling a waiter"
                }
            // Two teas and one cake give "2 × Tea, 1 × Cake"; a call or bill request with no items
            // shows "Tap to open".
            val text = r.items.joinToString(", ") { "${it.quantity} × ${it.name}" }
                .ifBlank { "Tap to open" }
            PlatformHooks.notifyOrder?.invoke(title, text)
        }
        // Skips the state update when the list is unchanged.
        if (active != st.tableRequests) {
            _uiState.update { it.copy(tableRequests = active) }
        }
    }

    // ═════════════════ ATTENDANCE BRIDGE ═══════════════════
    // Pulls punches from the configured attendance terminals and pushes
    // them to Firebase. Runs only on the desktop POS.
    private var hrBridgeStarted = false

    // Terminals configured in the HR dashboard, mirrored live from Firebase.
    private var hrDevices: List<TerminalDevice> = emptyList()
    // Terminals stored on this computer.
    private var localTerminals: List<TerminalDevice> = emptyList()

    /**
     * Entries that are not objects or have a blank ip are dropped. The device id is the Firebase
     * key, and a port outside 1..65535 falls back to 80.
     */
    private fun parseHrDevices(obj: JSONObject?): List<TerminalDevice> {
        if (obj == null) return emptyList()
        return obj.keys().asSequence().mapNotNull { key ->
            val n = obj.optJSONObject(key) ?: return@mapNotNull null
            val ip = n.optString("ip").trim()
            if (ip.isBlank()) return@mapNotNull null
            TerminalDevice(
                id = key,
                name = n.optString("name").ifBlank { ip },
                ip = ip,
                port = n.optInt("port", 80).let { if (it in 1..65535) it else 80 },
                username = n.optString("username").ifBlank { "admin" },
                password = n.optString("password"),
                branchId = n.optString("branchId"),
                type = n.optString("type").ifBlank { "hikvision" },
            )
        }.toList()
    }

    /**
     * The device listener is registered on every call, but the pull loop starts once. Returning
     * before the flag is set lets a later call start the loop once an email exists.
     */
    private fun startHrBridge() {
        if (!PlatformHooks.isDesktop) return
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        FirebaseManager.listenForHrDevices(email) { hrDevices = parseHrDevices(it) }
        if (hrBridgeStarted) return
        hrBridgeStarted = true
        viewModelScope.launch(Dispatchers.IO) {
            delay(20_000L)                       // first pull after 20 s
            while (true) {
                // A failed pull is logged and the loop keeps going until viewModelScope is
                // cancelled.
                try { pullHrPunches() } catch (e: Exception) { HealthLog.error("Attendance: ${e.message}") }
                delay(60_000L)                   // re-pull every minute
            }
        }
    }

    // Re-reads this computer's terminal list; the next pull uses it.
    fun reloadHrTerminals() { localTerminals = TerminalSettingsStore.load() }

    private fun pullHrPunches() {
        val st = _uiState.value
        val email = st.savedEmail
        if (email.isBlank()) return
        // Heartbeat: report this bridge with its host name and version.
        val myHost = System.getenv("COMPUTERNAME")
            ?: try { InetAddress.getLocalHost().hostName } catch (e: Exception) { null }
            ?: "POS PC"
        // The host name comes from COMPUTERNAME, then the local host name, then "POS PC".
        FirebaseManager.reportHrBridge(email, myHost, "1.0.142", st.branchId)
        // Merge this computer's own list with the HR-dashboard mirror. Only
        // mirrored devices of this POS's branch are pulled, and a mirrored
        // device at the same ip and port as a local one is skipped.
        val local = localTerminals
        val localIds = local.map { it.id }.toHashSet()
        val devices = local + hrDevices.filter { d ->
            d.branchId == st.branchId &&
                local.none { it.ip == d.ip && it.port == d.port }   // same box → one entry
        }
        devices.forEach { dev ->
            val isLocal = dev.id in localIds
            val now = System.currentTimeMillis()
            val watermarkKey = "hrLast_${dev.id}"
            val eventWatermarkKey = "hrLastEvent_${dev.id}"
            // The config is reloaded for each device, so watermarks saved for earlier devices are
            // current. The start is the saved watermark minus 5 minutes; on a first pull it is 30
            // days and 5 minutes back.
            val cfg = LocalStore.loadConfig()
            // First ever pull looks back 30 days; afterwards resume from the
            // saved watermark, re-reading the last 5 minutes.
            var lastPull = (cfg[watermarkKey]?.toLongOrNull() ?: (now - 30L * 86_400_000L)) - 300_000L
            // Highest device event time known before this pull.
            val knownEventAt = cfg[eventWatermarkKey]?.toLongOrNull() ?: 0L
            try {
                // Highest device event time seen, reported as the device's
                // last activity.
                var lastEventAt = knownEventAt
                val fresh = mutableListOf<PunchEvent>()
                // Walk the window in 3-day chunks; ZKTeco devices are read
                // in one request.
                val chunkMs = if (dev.type == "zkteco") (now - lastPull + 60_000L) else 3L * 86_400_000L
                do {
                    // A first pull on another type takes 11 requests: ten 3-day chunks reach now
                    // minus 5 minutes, and the eleventh is clipped to now plus 60 seconds.
                    val chunkEnd = minOf(lastPull + chunkMs, now + 60_000L)
                    val chunk = TerminalClients.fetchPunches(dev, lastPull, chunkEnd)
                    lastPull = chunkEnd
                    // Punches from the 5-minute overlap are pushed again under the same day and
                    // key.
                    for (p in chunk) FirebaseManager.pushAttendance(email, p.day, p.key, p.toJson(dev.id))
                    // Only punches later than the saved event time count as new, so the overlap
                    // brings no repeat notices.
                    fresh.addAll(chunk.filter { it.timeMs > knownEventAt })
                    lastEventAt = maxOf(lastEventAt, chunk.maxOfOrNull { it.timeMs } ?: 0L)
                    // Persist the watermarks after each chunk so an
                    // interrupted pull resumes where it stopped.
                    LocalStore.updateConfig(mapOf(
                        watermarkKey to minOf(lastPull, now).toString(),
                        eventWatermarkKey to lastEventAt.toString(),
                    ))
                } while (lastPull < now + 60_000L)
                // Local terminals keep their status on this computer; mirrored ones report to
                // Firebase with the last event time.
                if (isLocal) {
                    TerminalSettingsStore.saveStatus(dev.id, true, "Connected")
                } else {
                    FirebaseManager.reportHrDeviceStatus(email, dev.id, true, "Connected", lastEventAt)
                }
                // Notify only about new scans of the last 30 minutes, so the
                // 30-day backfill of a first pull sends no notices.
                val recent = fresh.filter { it.timeMs >= now - 30 * 60_000L }
                // Example: with now at 09:00, a scan at 08:31 gets a notice and one at 08:29 does
                // not.
                if (recent.isNotEmpty()) {
                    // A failed notice is caught here, so the device is still reported connected.
                    try {
                        notifyHrCheckOuts(dev, email, recent)
                    } catch (e: Exception) {
                        HealthLog.error("Attendance notice: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                // Watermarks saved for chunks that already finished are kept, so the next pull
                // resumes after them. The status report still carries the event time from before
                // this pull.
                val msg = e.message ?: "Could not read the terminal."
                HealthLog.error("Attendance terminal ${dev.name}: $msg")
                if (isLocal) {
                    TerminalSettingsStore.saveStatus(dev.id, false, msg)
                } else {
                    FirebaseManager.reportHrDeviceStatus(email, dev.id, false, msg, knownEventAt)
                }
            }
        }
    }

}
