package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

/**
 * Wireless sync without the cloud.
 *
 * A hub terminal serves the shared order list and catalog over a tiny HTTP
 * endpoint on [PORT]. Other terminals find it by scanning the local network,
 * pull the shared list/catalog and push their own new/changed orders. Terminals
 * also poll each other's change logs directly.
 *
 * Every request carries a key derived from the store e-mail, so terminals of
 * different stores on the same network never see each other's data. Orders are
 * queued and flushed, so nothing is lost if the Wi-Fi drops mid-order — it
 * simply catches up later.
 */
object LanSync {
    const val PORT = 8765

    // Store key sent with every request. Hashed so LAN neighbours can't read the
    // raw e-mail off the wire.
    @Volatile
    private var key: String = ""

    // This instance's id, so a terminal can recognise its own ping reply.
    private val myId = UUID.randomUUID().toString().take(8)
    // Ids of orders taken on a phone; passed on to peers flagged as such.
    private val phoneIds = java.util.Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap<String, Boolean>())

    // Terminals found via discovery: IP -> last seen time.
    private val peers = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // Per-peer queue of my local orders still to push, by order id.
    private val peerQueue = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, OrderRecord>>()

    // Remember an order as a phone order; the set is reset once it grows past 500.
    fun markPhoneOrder(id: String) {
        if (phoneIds.size > 500) phoneIds.clear()
        phoneIds.add(id)
    }

    fun setStore(email: String) {
        key = java.security.MessageDigest.getInstance("SHA-256")
            .digest(email.trim().lowercase().toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
    }

    private var server: ServerSocket? = null

    // Hub callbacks
    @Volatile private var ordersProvider: (() -> List<OrderRecord>)? = null
    @Volatile private var catalogProvider: (() -> String)? = null
    @Volatile private var onOrder: ((OrderRecord) -> Unit)? = null

    // Terminal-to-terminal gossip: every terminal keeps a versioned change log
    // that the others poll through /changes. Peers are found by a LAN scan (no
    // broadcast needed).
    private val changeLog = java.util.LinkedHashMap<String, Pair<Long, OrderRecord>>()
    @Volatile private var changeSeq = 0L
    @Volatile private var onPeerOrder: ((OrderRecord, Boolean) -> Unit)? = null
    // last sync cursor seen per peer: IP -> (its instance id, highest seq we've applied)
    private val peerCursor =
        java.util.concurrent.ConcurrentHashMap<String, Pair<String, Long>>()
    @Volatile private var lastPeerScan = 0L

    @Synchronized
    fun startHub(
        ordersProvider: () -> List<OrderRecord>,
        catalogProvider: () -> String,
        onPeerOrder: (OrderRecord, Boolean) -> Unit,
        onOrder: (OrderRecord) -> Unit,
        onCatalog: (String) -> Unit = {}
    ) {
        this.ordersProvider = ordersProvider
        this.catalogProvider = catalogProvider
        this.onPeerOrder = onPeerOrder
        this.onOrder = onOrder
        this.onCatalogIn = onCatalog
        // Only one listener; later calls just replace the callbacks above.
        if (server != null) return
        val ss = try {
            ServerSocket(PORT)
        } catch (e: Exception) {
            HealthLog.error("Wi-Fi sync: could not open port $PORT (${e.message})")
            return
        }
        server = ss
        Thread {
            while (!ss.isClosed) {
                val sock = try { ss.accept() } catch (e: Exception) { break }
                Thread { handle(sock) }.apply { isDaemon = true }.start()
            }
        }.apply { name = "rpos-lan-hub"; isDaemon = true }.start()
    }

    @Volatile private var onCatalogIn: ((String) -> Unit)? = null

    // Minimal HTTP/1.1 handler over raw sockets.
    private fun handle(sock: Socket) {
        try { sock.use { s ->
            s.soTimeout = 8000
            // Buffer the socket input: we read it one byte at a time (readLine +
            // the length-bounded body read), and an unbuffered InputStream turns
            // each into a syscall. Keep a single reference for both phases so no
            // buffered bytes are lost between them.
            val inp = s.getInputStream().let { if (it is java.io.BufferedInputStream) it else java.io.BufferedInputStream(it) }
            val start = readLine(inp) ?: return
            val parts = start.split(" ")
            val method = parts.getOrElse(0) { "" }
            val path = parts.getOrElse(1) { "/" }
            val route = path.substringBefore("?")
            val query = path.substringAfter("?", "")
            var len = 0
            while (true) {
                val h = readLine(inp) ?: break
                if (h.isEmpty()) break
                if (h.startsWith("content-length:", true)) len = h.substringAfter(":").trim().toIntOrNull() ?: 0
            }
            // Clamp the body size to sane bounds: the length comes straight off the
            // wire, so an absurd value (or a negative one slipping through) must not
            // drive an unbounded allocation or a negative array size.
            val bodyLen = len.coerceIn(0, 2_000_000)
            val body = ByteArray(bodyLen)
            var read = 0
            // Short reads are legal on a buffered socket stream: loop until filled.
            while (read < bodyLen) {
                val n = inp.read(body, read, bodyLen - read)
                if (n < 0) break
                read += n
            }
            val out = s.getOutputStream()
            // Every request must carry our store key; anything else is refused.
            val authed = key.isNotBlank() &&
                query.split("&").contains("k=$key")
            if (!authed) { reply(out, 401, """{"ok":false}"""); return }
            when {
                method == "GET" && route == "/ping" ->
                    reply(out, 200, """{"ok":true,"app":"rpos","id":"$myId"}""")
                method == "GET" && route == "/catalog" -> {
                    val cat = try { catalogProvider?.invoke() } catch (e: Exception) { null }
                    if (cat == null) reply(out, 404, """{"ok":false}""")
                    else reply(out, 200, cat)
                }
                method == "POST" && route == "/catalog" -> {
                    val cat = String(body, 0, read, Charsets.UTF_8)
                    val applied = try { onCatalogIn?.invoke(cat); true } catch (e: Exception) { false }
                    if (applied) reply(out, 200, """{"ok":true}""")
                    else reply(out, 500, """{"ok":false}""")
                }
                method == "GET" && route == "/orders" -> {
                    val orders = try { ordersProvider?.invoke() ?: emptyList() } catch (e: Exception) { emptyList() }
                    val arr = JSONArray()
                    (orders.filter { it.isOpen } + orders.filter { !it.isOpen }.take(60))
                        .forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                    reply(out, 200, JSONObject().put("ok", true).put("orders", arr).toString())
                }
                method == "POST" && route == "/order" -> {
                    val o = LocalPosStorage.orderFromJson(
                        JSONObject(String(body, 0, read, Charsets.UTF_8))
                    )
                    if (o == null) reply(out, 400, """{"ok":false}""")
                    else { onOrder?.invoke(o); reply(out, 200, """{"ok":true}""") }
                }
                method == "GET" && route == "/changes" -> {
                    val since = query.split("&").firstOrNull { it.startsWith("since=") }
                        ?.substringAfter("=")?.toLongOrNull() ?: -1L
                    val arr = JSONArray()
                    val phIds = JSONArray()
                    var seq = 0L
                    synchronized(changeLog) {
                        seq = changeSeq
                        if (since >= 0) {
                            changeLog.values.filter { it.first > since }
                                .sortedBy { it.first }
                                .forEach { (_, o) ->
                                    arr.put(LocalPosStorage.orderToJson(o))
                                    if (phoneIds.contains(o.id)) phIds.put(o.id)
                                }
                        }
                    }
                    reply(
                        out, 200,
                        JSONObject().put("ok", true).put("seq", seq)
                            .put("inst", myId).put("orders", arr).put("ph", phIds)
                            .toString()
                    )
                }
                method == "POST" && route == "/peer-order" -> {
                    val isPhone = query.split("&").contains("ph=1")
                    val o = LocalPosStorage.orderFromJson(
                        JSONObject(String(body, 0, read, Charsets.UTF_8))
                    )
                    if (o == null) reply(out, 400, """{"ok":false}""")
                    else { onPeerOrder?.invoke(o, isPhone); reply(out, 200, """{"ok":true}""") }
                }
                else -> reply(out, 404, """{"ok":false}""")
            }
        } } catch (_: Exception) { /* one bad client must not kill the hub */ }
    }

    /** Read one CRLF-terminated line straight off the stream: a hostile client
     *  streaming bytes must never be able to grow a buffer without bound. */
    private fun readLine(inp: InputStream): String? {
        val sb = StringBuilder()
        while (sb.length < 8192) {
            val c = inp.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
        return sb.toString()
    }

    private fun reply(out: java.io.OutputStream, code: Int, json: String) {
        val b = json.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\n" +
                "Content-Type: application/json; charset=utf-8\r\nContent-Length: ${b.size}\r\n" +
                "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8)); out.write(b); out.flush()
    }

    @Volatile var hubHost: String? = null
        private set
    @Volatile private var lastScan = 0L
    @Volatile private var failCount = 0       // hub HTTP failures in a row (reset on success)
    @Volatile var onHubFound: ((String) -> Unit)? = null // fires when a different hub is found

    private fun request(host: String, method: String, path: String, body: String?, connectMs: Int, readMs: Int): Pair<Int, String>? {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, PORT), connectMs)
                s.soTimeout = readMs
                val bodyB = body?.toByteArray(Charsets.UTF_8)
                val sep = if (path.contains("?")) "&" else "?"
                val req = buildString {
                    append("$method $path${sep}k=$key HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n")
                    if (bodyB != null) append("Content-Type: application/json\r\nContent-Length: ${bodyB.size}\r\n")
                    append("\r\n")
                }
                s.getOutputStream().write(req.toByteArray(Charsets.UTF_8)); if (bodyB != null) s.getOutputStream().write(bodyB)
                s.getOutputStream().flush()
                val resp = String(s.getInputStream().readBytes(), Charsets.UTF_8)
                val code = resp.substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: 0
                code to resp.substringAfter("\r\n\r\n", "")
            }
        } catch (e: Exception) { null }
    }

    // Local subnet prefixes of this device's active networks ("192.168.1").
    private fun localPrefixes(): List<String> {
        val set = mutableSetOf<String>()
        try {
            for (nif in java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp || nif.isLoopback) continue
                for (ia in nif.interfaceAddresses) {
                    val a = ia.address
                    if (a is Inet4Address && a.isSiteLocalAddress)
                        set.add(a.hostAddress.substringBeforeLast('.'))
                }
            }
        } catch (e: Exception) {}
        return set.toList()
    }

    // Scan the LAN for a terminal that speaks our key protocol and answers
    // /ping. An open port alone is not enough: the ping with our key is the
    // proof of identity. Scans at most every 15s.
    private fun discover(): String? {
        val now = System.currentTimeMillis()
        if (now - lastScan < 15000 || key.isBlank()) return hubHost
        lastScan = now
        val pool = java.util.concurrent.Executors.newFixedThreadPool(48)
        return try {
            val candidates = localPrefixes().flatMap { p -> (1..254).map { "$p.$it" } }
            val tasks = candidates.map { ip ->
                java.util.concurrent.Callable<String?> {
                    try { Socket().use { it.connect(InetSocketAddress(ip, PORT), 350) } }
                    catch (e: Exception) { return@Callable null }
                    val p = request(ip, "GET", "/ping", null, 800, 1500)
                    if (p != null && p.first == 200) ip else null
                }
            }
            val found = pool.invokeAll(tasks).mapNotNull { try { it.get() } catch (e: Exception) { null } }.firstOrNull()
            if (found != null) markFound(found)
            found
        } finally { pool.shutdownNow() }
    }

    private fun markFound(ip: String) {
        val was = hubHost
        hubHost = ip
        if (was != ip) try { onHubFound?.invoke(ip) } catch (e: Exception) {}
    }

    private fun hub(): String? = hubHost ?: discover()

    // Pull the shared order list. null = no hub reachable right now.
    fun fetchOrders(): List<OrderRecord>? {
        val h = hub() ?: return null
        val r = request(h, "GET", "/orders", null, 1500, 5000)
        if (r == null || r.first != 200) { noteFail(); return null }
        noteOk()
        return try {
            val arr = JSONObject(r.second).optJSONArray("orders") ?: return emptyList()
            (0 until arr.length()).mapNotNull { LocalPosStorage.orderFromJson(arr.optJSONObject(it)) }
        } catch (e: Exception) { null }
    }

    // Pull the shared catalog JSON. null = no hub or no catalog.
    fun fetchCatalog(): String? {
        val h = hub() ?: return null
        val r = request(h, "GET", "/catalog", null, 1500, 8000)
        if (r == null) { noteFail(); return null }
        if (r.first != 200) return null
        return r.second
    }

    @Volatile private var pendingCatalog: String? = null

    // Replicate the catalog. From a PC it goes straight to every known peer;
    // otherwise the latest snapshot is kept and pushed to the hub, so a quick
    // edit burst doesn't queue a stream of outdated snapshots.
    fun sendCatalog(json: String, fromPc: Boolean) {
        if (key.isBlank()) return
        if (fromPc) {
            // Send the snapshot to every peer known right now; peers that don't
            // answer are dropped.
            Thread {
                for (ip in peers.keys.toList()) {
                    val r = request(ip, "POST", "/catalog", json, 1500, 8000)
                    if (r == null) peers.remove(ip)
                }
            }.apply { isDaemon = true }.start()
            return
        }
        pendingCatalog = json
        Thread { flushCatalog() }.apply { isDaemon = true }.start()
    }

    // Synchronized so only one push runs at a time. The pending snapshot is only
    // cleared if no newer one replaced it meanwhile. Connect 1.5s, push up to 8s.
    @Synchronized
    fun flushCatalog() {
        val json = pendingCatalog ?: return
        val h = hub() ?: return
        val r = request(h, "POST", "/catalog", json, 1500, 8000)
        if (r == null || r.first != 200) { if (r == null) noteFail(); return }
        if (pendingCatalog === json) pendingCatalog = null
    }

    // Our own orders that haven't reached the hub yet.
    private val pending = java.util.concurrent.ConcurrentHashMap<String, OrderRecord>()

    private fun noteFail() { failCount++; if (failCount >= 3) { failCount = 0; hubHost = null } }
    private fun noteOk() { failCount = 0 }

    fun pendingIds(): Set<String> = pending.keys.toSet()

    // Queue an order for delivery to the hub and flush in the background.
    fun send(order: OrderRecord) {
        pending[order.id] = order
        Thread { flush() }.apply { isDaemon = true }.start()
    }

    // Synchronized so only one flush runs at a time. Connect 1.5s, push up to 6s.
    @Synchronized
    fun flush() {
        if (pending.isEmpty()) return
        val h = hub() ?: return
        for ((id, o) in pending.entries.toList()) {
            val r = request(h, "POST", "/order", LocalPosStorage.orderToJson(o).toString(), 1500, 6000)
            if (r != null && r.first == 200) pending.remove(id, o)
            else if (r == null) { noteFail(); return } // hub unreachable: retry later
        }
    }

    // This device's own IPs, so the LAN scan can skip itself.
    private fun selfIps(): Set<String> = try {
        java.util.Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap { ni ->
            ni.interfaceAddresses.mapNotNull { (it.address?.hostAddress) }
        }.toSet()
    } catch (e: Exception) { emptySet() }

    // Discover which other terminals are reachable right now (same ping + key
    // check as discovery, so only our terminals count). Rescans every 12s while
    // no peer is known, every 45s otherwise.
    fun refreshPeers() {
        if (key.isBlank()) return
        val now = System.currentTimeMillis()
        if (now - lastPeerScan < if (peers.isEmpty()) 12000 else 45000) return
        lastPeerScan = now
        val self = selfIps()
        val pool = java.util.concurrent.Executors.newFixedThreadPool(48)
        try {
            val candidates = localPrefixes().flatMap { p -> (1..254).map { "$p.$it" } }.filter { it !in self }
            val tasks = candidates.map { ip ->
                java.util.concurrent.Callable<String?> {
                    try { Socket().use { it.connect(InetSocketAddress(ip, PORT), 350) } }
                    catch (e: Exception) { return@Callable null }
                    val p = request(ip, "GET", "/ping", null, 800, 1500)
                    if (p != null && p.first == 200) {
                        val idOfServer = try { JSONObject(p.second).optString("id") } catch (e: Exception) { "" }
                        // Skip our own instance answering on another address.
                        if (idOfServer != myId) ip else null
                    } else null
                }
            }
            val found = pool.invokeAll(tasks).mapNotNull { try { it.get() } catch (e: Exception) { null } }.toSet()
            // drop peers that are gone, refresh the ones still here
            for (ip in peers.keys.toList()) if (ip !in found) peers.remove(ip)
            for (ip in found) peers[ip] = now
        } finally { pool.shutdownNow() }
    }
    fun hasPeers(): Boolean = peers.isNotEmpty()

    // ---- Master mode: terminals sync directly with each other ----

    /** Pull the order list straight from each reachable terminal; terminals that don't answer are dropped. */
    fun fetchPeerOrders(): List<OrderRecord> {
        val out = mutableListOf<OrderRecord>()
        for (ip in peers.keys.toList()) {
            val r = request(ip, "GET", "/orders", null, 1500, 5000)
            if (r == null) { peers.remove(ip); continue }
            if (r.first != 200) continue
            try {
                val arr = JSONObject(r.second).optJSONArray("orders") ?: continue
                for (i in 0 until arr.length()) {
                    LocalPosStorage.orderFromJson(arr.optJSONObject(i))?.let { out.add(it) }
                }
            } catch (e: Exception) {}
        }
        return out
    }

    // The change log other terminals pull from: orders recorded here,
    // version-stamped (re-touching an order moves it to the end, since only
    // the newest version of an order matters). Keeps the last 300 distinct orders.
    fun recordChange(o: OrderRecord) {
        synchronized(changeLog) {
            changeSeq++
            changeLog.remove(o.id)
            changeLog[o.id] = changeSeq to o
            if (changeLog.size > 300) changeLog.remove(changeLog.keys.first())
        }
    }

    /** Pull each peer's unseen changes (by sync cursor) and apply them locally.
     *  Drop peers that don't answer. */
    fun pollPeerChanges(apply: (OrderRecord, Boolean) -> Unit) {
        for (ip in peers.keys.toList()) {
            val cursor = peerCursor[ip]
            val since = cursor?.second ?: -1L
            val r = request(ip, "GET", "/changes?since=$since", null, 1500, 5000)
            if (r == null) { peers.remove(ip); continue }
            if (r.first != 200) continue
            try {
                val j = JSONObject(r.second)
                val inst = j.optString("inst")
                val seq = j.optLong("seq")
                // First contact or a new instance (the peer restarted, its counter
                // reset): only take over its current seq as the cursor.
                if (cursor == null || cursor.first != inst) { peerCursor[ip] = inst to seq; continue }
                val phIds = HashSet<String>()
                j.optJSONArray("ph")?.let { a -> for (i in 0 until a.length()) phIds.add(a.optString(i)) }
                j.optJSONArray("orders")?.let { a ->
                    for (i in 0 until a.length()) {
                        LocalPosStorage.orderFromJson(a.optJSONObject(i))?.let { apply(it, it.id in phIds) }
                    }
                }
                peerCursor[ip] = inst to seq
            } catch (e: Exception) {}
        }
    }

    // Per-peer pending changes, delivered best-effort (like the hub outbox:
    // anything that fails stays queued).
    fun sendToPeers(order: OrderRecord) {
        if (key.isBlank()) return
        recordChange(order)
        for (ip in peers.keys) peerQueue.getOrPut(ip) {
            java.util.concurrent.ConcurrentHashMap()
        }[order.id] = order
        Thread { flushPeers() }.apply { isDaemon = true }.start()
    }

    // Synchronized like flush().
    @Synchronized
    fun flushPeers() {
        for ((ip, q) in peerQueue.entries.toList()) {
            if (q.isEmpty() || !peers.containsKey(ip)) continue
            for ((id, o) in q.entries.toList()) {
                val path = if (id in phoneIds) "/peer-order?ph=1" else "/peer-order"
                val r = request(ip, "POST", path, LocalPosStorage.orderToJson(o).toString(), 1500, 6000)
                if (r == null) { peers.remove(ip); break }
                if (r.first == 200) q.remove(id, o)
            }
        }
    }
}
