/*
 * Converts CashHandover records to and from org.json objects and stores whole lists as one JSON
 * array string. toJson writes every field but adds drawerLeft only when it is zero or more, and
 * fromJson reads it back with -1 as the default, so a missing value round-trips as -1.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * ترميز سجلات تسليم النقد إلى JSON والعكس. يُكتب drawerLeft فقط حين يكون ≥ 0.
 */
object HandoverCodec {
    fun toJson(h: CashHandover): JSONObject = JSONObject()
        .put("id", h.id).put("staff", h.staff)
        .put("branchId", h.branchId).put("branchName", h.branchName)
        .put("amount", h.amount).put("at", h.at).put("by", h.by).put("note", h.note)
        .apply { if (h.drawerLeft >= 0.0) put("drawerLeft", h.drawerLeft) }

    fun fromJson(o: JSONObject?): CashHandover? {
        if (o == null) return null
        val id = o.optString("id"); val staff = o.optString("staff"); val amt = o.optDouble("amount", 0.0)
        // Records with a blank id or staff, or an amount that is NaN, zero or negative, become
        // null so that decodeList drops them.
        if (id.isBlank() || staff.isBlank() || amt.isNaN() || amt <= 0.0) return null
        return CashHandover(id, staff, o.optString("branchId"), o.optString("branchName"),
            amt, o.optLong("at", 0L), o.optString("by"), o.optString("note"),
            o.optDouble("drawerLeft", -1.0)) // -1 = بلا قيمة drawerLeft
    }

    fun encodeList(list: List<CashHandover>): String = JSONArray().apply { list.forEach { put(toJson(it)) } }.toString()
    fun decodeList(text: String?): List<CashHandover> = try {
        // Null, blank or malformed text gives an empty list. Array entries that are not objects
        // come back null from optJSONObject and are skipped.
        if (text.isNullOrBlank()) emptyList() else JSONArray(text).let { a -> (0 until a.length()).mapNotNull { fromJson(a.optJSONObject(it)) } }
    } catch (e: Exception) { emptyList() }
}
