/*
 * Turns expense records to and from JSON so that a whole list can be kept as one text string.
 * encodeList writes an array of toJson objects, and decodeList reads it back through fromJson.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Cash paid out for running costs, each with its bill reference.
 *  [v] is the record's version stamp; [by]/[branch] tell who entered it and where. */
data class StoreExpense(
    val id: String,
    val title: String,
    val amount: Double,
    val billRef: String,
    val date: String,
    val by: String = "",
    val branch: String = "",
    val v: Long = 0,
) {
    /**
     * Writes every field, including the version stamp, under the same keys that fromJson reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("amount", amount)
        .put("billRef", billRef).put("date", date)
        .put("by", by).put("branch", branch).put("v", v)

    companion object {
        // Missing keys become empty strings, a zero amount and a zero version, so a partial object
        // still decodes.
        fun fromJson(o: JSONObject): StoreExpense = StoreExpense(
            id = o.optString("id"), title = o.optString("title"),
            amount = o.optDouble("amount", 0.0), billRef = o.optString("billRef"),
            date = o.optString("date"),
            by = o.optString("by"), branch = o.optString("branch"),
            v = o.optLong("v"),
        )

        fun encodeList(list: List<StoreExpense>): String {
            val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }; return arr.toString()
        }

        fun decodeList(text: String?): List<StoreExpense> = try {
            // Null, blank or malformed text, or any array entry that is not an object, gives an
            // empty list rather than a partial one.
            if (text.isNullOrBlank()) emptyList()
            else { val arr = JSONArray(text); (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) } }
        } catch (_: Exception) { emptyList() }
    }
}
