/*
 * Converts a list of offers to and from a JSON array with one flat object per offer, using keys
 * that match the property names. encode writes all twelve fields, and decode reads the same keys
 * back with defaults, so both methods must use the same key set.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/** JSON <-> [Offer]. Entries without an id are skipped; unreadable input decodes to an empty list. */
object OfferCodec {
    fun encode(offers: List<Offer>): String {
        val arr = JSONArray()
        offers.forEach { o ->
            arr.put(JSONObject()
                .put("id", o.id).put("title", o.title).put("titleAr", o.titleAr)
                .put("items", o.items).put("oldPrice", o.oldPrice).put("price", o.price)
                .put("validUntil", o.validUntil).put("badge", o.badge).put("palette", o.palette)
                .put("photoPath", o.photoPath).put("message", o.message)
                .put("createdAt", o.createdAt))
        }
        return arr.toString()
    }

    fun decode(text: String?): List<Offer> {
        // Null, empty or whitespace-only text returns an empty list without parsing.
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                // A missing or blank id drops only that entry, so the result can be shorter than
                // the array.
                if (id.isBlank()) return@mapNotNull null
                // A missing createdAt decodes as 0, not the constructor's current-time default.
                Offer(
                    id = id,
                    title = o.optString("title"),
                    titleAr = o.optString("titleAr"),
                    items = o.optString("items"),
                    oldPrice = o.optDouble("oldPrice", 0.0),
                    price = o.optDouble("price", 0.0),
                    validUntil = o.optString("validUntil"),
                    badge = o.optString("badge"),
                    palette = o.optInt("palette", 0),
                    photoPath = o.optString("photoPath"),
                    message = o.optString("message"),
                    createdAt = o.optLong("createdAt", 0),
                )
            }
        } catch (_: Exception) {
            // Text that is not a JSON array loses every offer, not just the bad entry.
            emptyList()
        }
    }
}
