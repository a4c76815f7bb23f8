/*
 * Reads and writes a branch's store expense list as a JSON string in the local config, with one
 * key per branch.
 */
package com.zennero.app.ui.screens

import com.zennero.app.data.LocalStore

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Store expenses kept in the local config under `storeExpenses` / `storeExpenses_<branchId>`
 * as a JSON array.
 *
 * Entry shape: { "id", "title", "amount", "billRef", "date" }.
 */
private object StoreExpenseStore {
    /**
     * A blank branch id maps to the shared unsuffixed key, so every blank id reads and writes the
     * same list.
     */
    private fun key(branchId: String) =
        if (branchId.isBlank()) "storeExpenses" else "storeExpenses_${branchId}"

    /**
     * Any failure, such as malformed JSON or a config read error, yields an empty list. Entries
     * that are not objects are skipped, and missing fields become empty strings or 0.0.
     */
    fun load(branchId: String): List<StoreExpenseEntry> = try {
        val raw = (LocalStore.loadConfig()[key(branchId)] ?: "").ifBlank { "[]" }
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            StoreExpenseEntry(
                id = o.optString("id"),
                title = o.optString("title"),
                amount = o.optDouble("amount", 0.0),
                billRef = o.optString("billRef"),
                date = o.optString("date")
            )
        }
    } catch (e: Exception) { emptyList() }

    @Throws(JSONException::class)
    fun save(branchId: String, list: List<StoreExpenseEntry>) {
        val array = JSONArray()
        list.forEach { e ->
            array.put(JSONObject()
                .put("id", e.id)
                .put("title", e.title)
                .put("amount", e.amount)
                .put("billRef", e.billRef)
                .put("date", e.date))
        }
        // Writes the whole list under the key, replacing the array stored there before.
        LocalStore.updateConfig(mapOf(key(branchId) to array.toString()))
    }
}
