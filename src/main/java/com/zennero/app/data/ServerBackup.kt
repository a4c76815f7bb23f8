package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Pushes the local POS state up to the backup server and pulls it back down on restore,
 * authenticated by a per-email token.
 *
 * Change detection is content-based so we never re-upload what the server already has:
 *   - the whole catalog/settings bundle is re-sent only when its hash changes
 *   - each order has its own hash, and only new/changed orders are sent
 *
 * Requests are made off the main thread on a single-thread executor; the callbacks are
 * invoked on that executor thread.
 */
object ServerBackup {

    const val BASE_URL = "https://backup.example/rpos-api/"

    /** Maximum number of orders uploaded in a single request. */
    private const val ORDERS_PER_REQUEST = 500

    /**
     * A single thread keeps backup and restore runs from interleaving their state-file reads and
     * writes; being a daemon, it does not hold the process open.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rpos-server-backup").apply { isDaemon = true }
    }

    /** Persisted snapshot of what has already been uploaded to the server. */
    private class State(
        var store: String = "",
        var catalogHash: String = "",
        var settingsHash: String = "",
        val sentOrders: MutableMap<String, String> = mutableMapOf(),
        var lastBackupAt: Long = 0
    )

    private fun stateFile(): File = File(AppPaths.dataDir(".rpos_data"), "server_backup.json")

    private fun loadState(): State {
        return try {
            val f = stateFile()
            if (!f.exists()) return State()
            val j = JSONObject(f.readText())
            val sent = mutableMapOf<String, String>()
            j.optJSONObject("sentOrders")?.let { so ->
                so.keys().forEach { sent[it] = so.optString(it) }
            }
            State(
                store = j.optString("store"),
                catalogHash = j.optString("catalogHash"),
                settingsHash = j.optString("settingsHash"),
                sentOrders = sent,
                lastBackupAt = j.optLong("lastBackupAt", 0L)
            )
        } catch (e: Exception) {
            // An unreadable or corrupt state file yields empty state, which makes the next backup
            // re-send everything.
            e.printStackTrace(); State()
        }
    }

    private fun saveState(s: State) {
        try {
            val so = JSONObject()
            s.sentOrders.forEach { (k, v) -> so.put(k, v) }
            val j = JSONObject()
                .put("store", s.store)
                .put("catalogHash", s.catalogHash)
                .put("settingsHash", s.settingsHash)
                .put("sentOrders", so)
                .put("lastBackupAt", s.lastBackupAt)
            // Write failures are only logged; the next backup then re-sends whatever was not
            // recorded.
            stateFile().writeText(j.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun sha256(input: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, e.g. 0x0a -> "0a", giving a 64-character
        // string.
        return d.joinToString("") { "%02x".format(it) }
    }

    /** Store key for an email (trimmed, dots -> underscores). */
    internal fun storeKey(email: String) = email.trim().replace(".", "_")

    fun lastBackupAt(email: String): Long {
        val s = loadState()
        // Only the store recorded in the state file has a timestamp; any other email reports 0.
        return if (s.store == storeKey(email)) s.lastBackupAt else 0L
    }

    /** POST JSON to the backup server. Returns (httpCode, parsed body) — body may be null on non-JSON. */
    internal fun post(endpoint: String, body: JSONObject): Pair<Int, JSONObject?> {
        val url = URI(BASE_URL + endpoint).toURL()
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 60000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            val code = conn.responseCode
            // errorStream can be null, in which case the body text is empty and parses to null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: ""
            // A non-JSON body gives null, which callers treat as a failure even on HTTP 200.
            val parsed = try { JSONObject(text) } catch (e: Exception) { null }
            return code to parsed
        } finally {
            conn.disconnect()
        }
    }

    private fun errorText(code: Int, body: JSONObject?): String =
        body?.optString("error")?.takeIf { it.isNotBlank() } ?: "Server error ($code)"

    /**
     * Uploads changes (only) to the backup server.
     * [onDone] receives null on success or a human-readable error message on failure.
     */
    fun backup(
        email: String,
        token: String,
        device: String,
        catalog: JSONObject,
        settings: Map<String, String>,
        orders: List<OrderRecord>,
        onDone: (String?) -> Unit
    ) {
        // onDone runs on the executor thread; an exception thrown from it is held in the discarded
        // Future and never reported.
        executor.submit {
            val error: String? = runBackup(email, catalog, orders, settings, token, device)
            onDone(error)
        }
    }

    private fun runBackup(
        email: String,
        catalog: JSONObject,
        orders: List<OrderRecord>,
        settings: Map<String, String>,
        token: String,
        device: String
    ): String? {
        return try {
            val store = storeKey(email)
            var state = loadState()
            // The state tracks only one store, so switching accounts discards the other account's
            // hashes and forces a full upload.
            if (state.store != store) state = State(store = store) // account changed -> fresh cursor

            val catalogStr = catalog.toString()
            val catalogHash = sha256(catalogStr)
            val settingsObj = JSONObject().apply {
                // Keys are sorted so the same settings always serialize in the same order and
                // produce the same hash, whatever the map's iteration order.
                settings.toSortedMap().forEach { (k, v) -> put(k, v) }
            }
            val settingsHash = sha256(settingsObj.toString())
            val orderHashes = orders.associate { it.id to sha256(LocalPosStorage.orderToJson(it).toString()) }
            // Orders missing from sentOrders, or whose content hash differs, are re-sent;
            // unchanged orders are skipped.
            val changedOrders = orders.filter { state.sentOrders[it.id] != orderHashes[it.id] }

            val catalogChanged = catalogHash != state.catalogHash
            // Empty settings are never sent, so clearing all settings locally leaves the server's
            // copy and the stored hash unchanged.
            val settingsChanged = settingsHash != state.settingsHash && settings.isNotEmpty()

            // First request carries the catalog/settings (if changed) plus an initial order chunk.
            // Remaining order chunks only carry orders. The catalog hash is not recorded when the
            // server reports that it skipped an empty catalog.
            var orderCursor = changedOrders
            var sendCatalog = catalogChanged
            var sendSettings = settingsChanged
            // The loop always makes at least one request, even when nothing changed; lastBackupAt
            // is only updated after that request succeeds.
            while (true) {
                // Example: 1200 changed orders go out as 500, 500 and 200, in three requests.
                val chunk = orderCursor.take(ORDERS_PER_REQUEST)
                val req = JSONObject().put("store", store).put("token", token).put("device", device)
                if (sendCatalog) req.put("catalog", JSONObject(catalogStr))
                if (sendSettings) req.put("settings", settingsObj)
                if (chunk.isNotEmpty()) {
                    val arr = JSONArray()
                    chunk.forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                    req.put("orders", arr)
                }
                val (code, body) = post("backup.php", req)
                if (code != 200 || body == null || !body.optBoolean("ok")) {
                    return errorText(code, body)
                }
                if (sendCatalog && body.optString("catalog") != "skipped-empty") {
                    state.catalogHash = catalogHash
                }
                if (sendSettings) state.settingsHash = settingsHash
                for (o in chunk) {
                    state.sentOrders[o.id] = orderHashes[o.id] ?: continue
                }
                orderCursor = orderCursor.drop(chunk.size)
                // State is saved after every successful chunk, so if a later chunk fails the
                // orders already accepted are not sent again on the next run.
                saveState(state)
                // Catalog and settings ride only on the first request, so later chunks carry
                // orders alone.
                sendCatalog = false
                sendSettings = false
                if (orderCursor.isEmpty()) break
            }
            state.lastBackupAt = System.currentTimeMillis()
            saveState(state)
            null
        } catch (e: Exception) {
            e.printStackTrace()
            "Could not reach the backup server"
        }
    }

    /**
     * Result of a server restore: the catalog, settings and orders to pull back down
     * into the local store. Any part may be empty.
     */
    class Restored(
        val catalog: JSONObject,
        val settings: Map<String, String>,
        val orders: List<OrderRecord>
    )

    /**
     * Downloads the saved data from the backup server. Reports a Restored payload,
     * or null plus an error message on failure.
     */
    fun restore(email: String, token: String, onDone: (Restored?, String?) -> Unit) {
        executor.submit {
            val restored = try {
                val req = JSONObject().put("store", storeKey(email)).put("token", token)
                val (code, body) = post("restore.php", req)
                if (code != 200 || body == null || !body.optBoolean("ok")) {
                    onDone(null, errorText(code, body))
                    return@submit
                }
                val settings = mutableMapOf<String, String>()
                body.optJSONObject("settings")?.let { so ->
                    so.keys().forEach { settings[it] = so.optString(it) }
                }
                val orders = mutableListOf<OrderRecord>()
                body.optJSONArray("orders")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // Orders that fail to parse are dropped without reporting an error.
                        val rec = LocalPosStorage.orderFromJson(arr.optJSONObject(i))
                        if (rec != null) orders += rec
                    }
                }
                // A missing catalog becomes an empty object rather than null.
                val catalog = body.optJSONObject("catalog") ?: JSONObject()
                Restored(catalog, settings, orders)
            } catch (e: Exception) {
                e.printStackTrace()
                onDone(null, "Could not reach the backup server")
                return@submit
            }
            onDone(restored, null)
        }
    }

    /**
     * Uploads the catalog alone right away, in the same request form as a backup.
     * [onDone] receives true when the server accepted it.
     */
    fun sendCatalogNow(email: String, token: String, device: String, catalog: JSONObject, onDone: (Boolean) -> Unit) {
        executor.submit {
            val ok = try {
                val req = JSONObject().put("store", storeKey(email)).put("token", token).put("device", device)
                    .put("catalog", catalog)
                val (code, body) = post("backup.php", req)
                code == 200 && body != null && body.optBoolean("ok")
            } catch (e: Exception) {
                e.printStackTrace(); false
            }
            onDone(ok)
        }
    }

    /**
     * Uploads these orders right away, in the same request form as a backup.
     * [onDone] receives true when the server accepted them.
     */
    fun sendOrdersNow(email: String, token: String, device: String, orders: List<OrderRecord>, onDone: (Boolean) -> Unit) {
        executor.submit {
            val ok = try {
                val arr = JSONArray()
                orders.forEach { arr.put(LocalPosStorage.orderToJson(it)) }
                val req = JSONObject().put("store", storeKey(email)).put("token", token).put("device", device)
                    .put("orders", arr)
                val (code, body) = post("backup.php", req)
                code == 200 && body != null && body.optBoolean("ok")
            } catch (e: Exception) {
                e.printStackTrace(); false
            }
            onDone(ok)
        }
    }

    /** The server's catalog version, and its catalog when that version is not the one asked with. */
    class CatalogState(val version: Long, val catalog: JSONObject?)

    /**
     * Reads the server's catalog state; [version] is the one already held. [onDone] receives
     * null on failure.
     */
    fun fetchCatalog(email: String, token: String, version: Long, onDone: (CatalogState?) -> Unit) {
        executor.submit {
            val state = try {
                val req = JSONObject().put("store", storeKey(email)).put("token", token).put("version", version)
                val (code, body) = post("catalog.php", req)
                if (code != 200 || body == null || !body.optBoolean("ok")) null
                else CatalogState(body.optLong("version"), body.optJSONObject("catalog"))
            } catch (e: Exception) {
                e.printStackTrace(); null
            }
            onDone(state)
        }
    }

    /**
     * Order changes after a cursor: changed orders, ids deleted, the server time, and the last data
     * reset (time and comma-separated parts; resetAt is 0 when there was none).
     */
    class OrderChanges(
        val orders: List<OrderRecord>,
        val deleted: List<String>,
        val now: Long,
        val resetAt: Long,
        val resetWhat: String
    )

    /** Lists the orders changed after [since] (server time). [onDone] receives null on failure. */
    fun fetchOrders(email: String, token: String, since: Long, onDone: (OrderChanges?) -> Unit) {
        executor.submit {
            val changes = try {
                val req = JSONObject().put("store", storeKey(email)).put("token", token)
                    .put("action", "list").put("since", since)
                val (code, body) = post("orders.php", req)
                if (code != 200 || body == null || !body.optBoolean("ok")) null else {
                    val orders = mutableListOf<OrderRecord>()
                    body.optJSONArray("orders")?.let { arr ->
                        for (i in 0 until arr.length()) {
                            val rec = LocalPosStorage.orderFromJson(arr.optJSONObject(i))
                            if (rec != null) orders += rec
                        }
                    }
                    val deleted = mutableListOf<String>()
                    body.optJSONArray("deleted")?.let { arr ->
                        for (i in 0 until arr.length()) deleted += arr.optString(i)
                    }
                    OrderChanges(orders, deleted, body.optLong("now"), body.optLong("resetAt", 0L), body.optString("resetWhat"))
                }
            } catch (e: Exception) {
                e.printStackTrace(); null
            }
            onDone(changes)
        }
    }

    /**
     * Of [ids], those the server does not hold. Blocks the calling thread; null on failure.
     */
    fun missingOrders(email: String, token: String, ids: List<String>): List<String>? {
        return try {
            val req = JSONObject().put("store", storeKey(email)).put("token", token)
                .put("action", "missing").put("ids", JSONArray(ids))
            val (code, body) = post("orders.php", req)
            if (code != 200 || body == null || !body.optBoolean("ok")) return null
            val arr = body.optJSONArray("missing") ?: JSONArray()
            (0 until arr.length()).map { arr.optString(it) }
        } catch (e: Exception) {
            e.printStackTrace(); null
        }
    }

    /**
     * Records a data reset ([at], [what]) on the server for the other devices to apply, and
     * deletes the store's orders there when [deleteOrders] is set. [onDone] receives true on success.
     */
    fun wipeOrders(email: String, token: String, at: Long, what: String, deleteOrders: Boolean, onDone: (Boolean) -> Unit) {
        executor.submit {
            val ok = try {
                val req = JSONObject().put("store", storeKey(email)).put("token", token)
                    .put("action", "wipe").put("at", at).put("what", what).put("deleteOrders", deleteOrders)
                val (code, body) = post("orders.php", req)
                code == 200 && body != null && body.optBoolean("ok")
            } catch (e: Exception) {
                e.printStackTrace(); false
            }
            onDone(ok)
        }
    }
}
