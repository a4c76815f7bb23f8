/*
 * Writes ItemDiscount lists as a JSON array string with short keys and parses them back.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

object ItemDiscountCodec {
    /**
     * ترميز التخفيضات اللحظية إلى JSONArray:
     * [{id,itemId,name,pct,end,at}].
     */
    fun encode(list: List<ItemDiscount>): String = JSONArray().apply {
        list.forEach { put(JSONObject().put("id", it.id).put("itemId", it.itemId)
            .put("name", it.itemName).put("pct", it.percent).put("end", it.endsAt).put("at", it.createdAt)) }
    }.toString()

    /**
     * Null, blank or unparseable text returns an empty list.
     */
    fun decode(text: String?): List<ItemDiscount> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val a = JSONArray(text); val out = ArrayList<ItemDiscount>()
            for (i in 0 until a.length()) {
                // Entries that are not objects, or that have a blank id, are skipped. Missing
                // fields fall back to pct 0 (inactive), end 0 (no end) and at 0 rather than the
                // current time.
                val o = a.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                out.add(ItemDiscount(id, o.optString("itemId"), o.optString("name"),
                    o.optDouble("pct", 0.0), o.optLong("end", 0L), o.optLong("at", 0L)))
            }
            out
        } catch (_: Exception) { emptyList() }
    }
}
