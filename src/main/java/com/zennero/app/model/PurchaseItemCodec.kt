/*
 * Turns purchase lists into a JSON array string and back, with one object per item. Both
 * directions must use the same key names, and decoding drops anything it cannot use instead of
 * failing.
 */
package com.zennero.app.model

import org.json.JSONArray
import org.json.JSONObject

object PurchaseItemCodec {
    fun encode(items: List<PurchaseItem>): String =
        JSONArray().apply {
            items.forEach { item ->
                put(JSONObject()
                    .put("id", item.id)
                    .put("name", item.name)
                    .put("quantity", item.quantity)
                    .put("unit", item.unit)
                    .put("notes", item.notes)
                    .put("selected", item.isSelected)
                    .put("fridge", item.fridge)
                    .put("kilo", item.kilo)
                    .put("box", item.box))
            }
        }.toString()

    fun decode(text: String?): List<PurchaseItem> {
        // Null or blank input yields an empty list without parsing.
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(text)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // Missing string keys read as optString's default, and entries whose id or name
                // ends up blank are dropped by the filter below.
                PurchaseItem(
                    item.optString("id"),
                    item.optString("name"),
                    item.optString("quantity"),
                    item.optString("unit"),
                    item.optString("notes"),
                    item.optBoolean("selected", false),
                    item.optString("fridge"),
                    item.optString("kilo"),
                    item.optString("box"),
                )
            }.filter { it.id.isNotBlank() && it.name.isNotBlank() }
        } catch (e: Exception) {
            // Any parse failure discards the whole list, not just the bad entries.
            emptyList()
        }
    }
}
