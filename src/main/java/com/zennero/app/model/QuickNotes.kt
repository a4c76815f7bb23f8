package com.zennero.app.model

import org.json.JSONArray

/**
 * Quick-notes helpers — a small list of preset notes, stored as a JSON-array string.
 */
object QuickNotes {

    val defaults: List<String> = listOf("Less Sugar", "Extra Sugar", "Less Salt", "Extra Spicy", "No Onions", "Extra Hot")

    /** Encode [list] to the stored JSON-array string. */
    fun encode(list: List<String>): String {
        val a = JSONArray(); list.forEach { a.put(it) }
        return a.toString()
    }

    /**
     * Decode the stored string into a note list. A blank [raw] falls back to [defaults]; otherwise
     * it's parsed as a JSON array (trimming, dropping blanks and duplicates); unparseable data
     * degrades to the defaults.
     */
    fun decode(raw: String?): List<String> {
        // Only null or blank input gives the defaults; a stored "[]" decodes to an empty list, so
        // clearing every note persists.
        if (raw.isNullOrBlank()) return defaults
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map { a.optString(it).trim() }
                .filter { it.isNotEmpty() }.distinct()
        } catch (e: Exception) {
            defaults
        }
    }
}
