/*
 * Keeps a file-backed queue of orders not yet sent. Every public call takes the same lock, loads
 * the whole JSON array from disk, works on the map and, for changes, writes the full array back.
 * No copy stays in memory between calls, so the file is the only shared state, and the lock stops
 * read-modify-write cycles in this process from interleaving. Orders come in through add, are read
 * back with all, and leave through confirmed once sent.
 */
package com.zennero.app.data

import com.zennero.app.model.OrderRecord
import java.io.File
import org.json.JSONArray

/**
 * Orders waiting to be sent, kept in a local JSON file keyed by order id.
 */
object PendingOrders {
    private val lock = Any()
    private fun file() = File(AppPaths.dataDir(".rpos_data"), "pending_orders.json")

    private fun load(): LinkedHashMap<String, OrderRecord> {
        return try {
            val f = file()
            val map = LinkedHashMap<String, OrderRecord>()
            if (f.exists()) {
                val a = JSONArray(f.readText())
                for (i in 0 until a.length()) {
                    // Entries that fail to parse are skipped. A repeated id replaces the value but
                    // keeps its first position.
                    val r = LocalPosStorage.orderFromJson(a.optJSONObject(i)) ?: continue
                    map[r.id] = r
                }
            }
            map
        } catch (e: Exception) {
            // An unreadable file is moved aside so a later save does not replace its contents.
            try {
                val f = file()
                if (f.exists()) f.renameTo(File(f.parentFile, f.name + ".bad." + System.currentTimeMillis()))
            } catch (ignored: Exception) {
            }
            LinkedHashMap()
        }
    }

    private fun save(m: Map<String, OrderRecord>) {
        try {
            val f = file()
            val a = JSONArray()
            for (r in m.values) a.put(LocalPosStorage.orderToJson(r))
            f.writeText(a.toString())
        } catch (e: Exception) {
        }
    }

    fun add(order: OrderRecord) = synchronized(lock) {
        val m = load(); m[order.id] = order; save(m)
    }

    /** Remove orders that were sent. If the stored version differs from the sent
     *  one it is kept so it gets sent again. */
    fun confirmed(sent: List<OrderRecord>) = synchronized(lock) {
        val m = load()
        for (o in sent) {
            val cur = m[o.id] ?: continue
            // Serialized JSON strings are compared, so an order edited while its send was in
            // flight stays queued.
            if (LocalPosStorage.orderToJson(cur).toString() ==
                LocalPosStorage.orderToJson(o).toString()
            ) m.remove(o.id)
        }
        save(m)
    }

    /**
     * Both return results from a fresh load; count equals all().size at that moment.
     */
    fun all(): List<OrderRecord> = synchronized(lock) { load().values.toList() }
    fun count(): Int = synchronized(lock) { load().size }
}
