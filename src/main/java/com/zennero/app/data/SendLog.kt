package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps a capped, newest-first log of email and Telegram send attempts as a JSON array string
 * under one LocalStore config key. add rebuilds the whole array under a lock, while load and clear
 * read it and reset it.
 */
object SendLog {

    private const val KEY = "send_log"
    private const val MAX = 200
    const val EMAIL = "email"
    const val TELEGRAM = "telegram"
    private val lock = Any()

    /** записать событие (и успех, и неудачу); хранятся только последние MAX */
    fun add(channel: String, subject: String, ok: Boolean, detail: String) {
        try {
            synchronized(lock) {
                // Puts the new event before the stored list and keeps the first 200, so the oldest
                // entry falls off; the subject is cut to 120 characters and the detail to 160.
                val cur = (listOf(SendRecord(System.currentTimeMillis(), channel,
                    subject.take(120), ok, detail.take(160))) + load()).take(MAX)
                val arr = JSONArray().apply {
                    cur.forEach { put(JSONObject().put("at", it.at).put("ch", it.channel)
                        .put("s", it.subject).put("ok", it.ok).put("d", it.detail)) }
                }
                LocalStore.updateConfig(mapOf(KEY to arr.toString()))
            }
        } catch (e: Exception) {}
    }

    fun load(): List<SendRecord> = try {
        val raw = LocalStore.loadConfig()[KEY] ?: "[]"
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            SendRecord(o.optLong("at"), o.optString("ch"), o.optString("s"),
                o.optBoolean("ok"), o.optString("d"))
        }
    } catch (e: Exception) { emptyList() }

    fun clear() { try { synchronized(lock) { LocalStore.updateConfig(mapOf(KEY to "[]")) } } catch (e: Exception) {} }
}
