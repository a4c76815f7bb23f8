package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/** Persists the configured attendance terminals (machines). */
object TerminalSettingsStore {
    private const val KEY = "hr_terminals"

    fun load(): List<TerminalDevice> {
        return try {
            // A missing or blank key reads as an empty list; malformed JSON falls to the catch and
            // also yields an empty list.
            val arr = JSONArray(LocalStore.loadConfig()[KEY].orEmpty().ifBlank { "[]" })
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries without an IP are dropped rather than failing the whole load.
                val ip = o.optString("ip").trim().ifBlank { return@mapNotNull null }
                // Defaults: id "term_<array index>" (index counts skipped entries too), name falls
                // back to IP, port 80, user "admin", type "hikvision".
                TerminalDevice(
                    id = o.optString("id").ifBlank { "term_$i" },
                    name = o.optString("name").ifBlank { ip },
                    ip = ip,
                    port = o.optInt("port", 80),
                    username = o.optString("username").ifBlank { "admin" },
                    password = o.optString("password"),
                    branchId = o.optString("branchId"),
                    type = o.optString("type").ifBlank { "hikvision" }
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun save(list: List<TerminalDevice>) {
        val arr = JSONArray()
        for (t in list) {
            arr.put(JSONObject()
                .put("id", t.id).put("name", t.name).put("ip", t.ip).put("port", t.port)
                .put("username", t.username).put("password", t.password)
                .put("branchId", t.branchId).put("type", t.type))
        }
        // The whole list is written as one JSON string under KEY, so saving replaces every stored
        // terminal.
        LocalStore.updateConfig(mapOf(KEY to arr.toString()))
    }

    /** Last saved status for a terminal: (ok, message, epoch millis), or null if none. */
    fun status(id: String): Triple<Boolean, String, Long>? {
        val c = LocalStore.loadConfig()
        // The timestamp decides presence: with no parsable time the status is null even if
        // ok/message keys exist.
        val at = c["hrStatusAt_$id"]?.toLongOrNull() ?: return null
        return Triple(c["hrStatusOk_$id"] == "true", c["hrStatusMsg_$id"].orEmpty(), at)
    }

    fun saveStatus(id: String, ok: Boolean, message: String) {
        // All three status keys go in one update so they describe the same check.
        LocalStore.updateConfig(mapOf(
            "hrStatusOk_$id" to ok.toString(),
            "hrStatusMsg_$id" to message,
            "hrStatusAt_$id" to System.currentTimeMillis().toString()
        ))
    }
}
