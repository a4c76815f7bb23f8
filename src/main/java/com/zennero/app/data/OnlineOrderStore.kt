/*
 * Keeps online orders as a single JSON array in a file under the "online" data directory, with no
 * cache, so every call reads or rewrites the whole file. load turns each array entry back into an
 * OnlineOrder, falling back to org.json defaults for missing fields, while save writes the same
 * keys that load reads. Both swallow every error: a failed load returns an empty list and a failed
 * save leaves the file as it was.
 */
package com.zennero.app.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Device-local store of online orders, kept as a JSON file. */
object OnlineOrderStore {
    private fun file() = File(AppPaths.dataDir("online"), "online_orders.json")

    /**
     * Any read or parse failure becomes an empty list; because runCatching is inline, the early
     * return below exits load itself.
     */
    fun load(): List<OnlineOrder> = runCatching {
        val f = file()
        if (!f.isFile) return emptyList()
        val arr = JSONArray(f.readText(Charsets.UTF_8))
        buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // load.
                val o = arr.optJSONObject(i) ?: continue
                val ja = o.optJSONArray("items")
                val items = ja?.let { a ->
                    buildList {
                        for (j in 0 until a.length()) {
                            val x = a.optJSONObject(j) ?: continue
                            // Missing fields fall back to org.json defaults: an empty name, a
                            // quantity of 0 and a price of NaN.
                            add(OnlineOrderItem(x.optString("name"), x.optInt("qty"), x.optDouble("price")))
                        }
                    }
                } ?: emptyList()
                val item = OnlineOrder(
                    id = o.optString("id"), createdAt = o.optLong("createdAt"),
                    kind = o.optString("kind"), type = o.optString("type"), name = o.optString("name"),
                    phone = o.optString("phone"), location = o.optString("location"), note = o.optString("note"),
                    items = items, total = o.optDouble("total"),
                    courierId = o.optString("courierId"), courierName = o.optString("courierName"),
                    outAt = o.optLong("outAt"), deliveredAt = o.optLong("deliveredAt"),
                )
                // An entry with no "id" gets an empty string, so it is dropped here.
                if (item.id.isNotBlank()) add(item)
            }
        }
    }.getOrDefault(emptyList())

    fun save(list: List<OnlineOrder>) {
        runCatching {
            val arr = JSONArray()
            // Only the first 500 orders are written, so with 600 orders the last 100 are not kept.
            list.take(500).forEach { order ->
                val o = JSONObject().put("id", order.id).put("createdAt", order.createdAt)
                    .put("kind", order.kind).put("type", order.type).put("name", order.name)
                    .put("phone", order.phone).put("location", order.location).put("note", order.note)
                    .put("total", order.total).put("courierId", order.courierId).put("courierName", order.courierName)
                    .put("outAt", order.outAt).put("deliveredAt", order.deliveredAt)
                val ja = JSONArray()
                order.items.forEach { x -> ja.put(JSONObject().put("name", x.name).put("qty", x.quantity).put("price", x.price)) }
                o.put("items", ja); arr.put(o)
            }
            // The file is overwritten in full, and any write failure is discarded by the
            // surrounding runCatching.
            file().writeText(arr.toString(), Charsets.UTF_8)
        }
    }
}
