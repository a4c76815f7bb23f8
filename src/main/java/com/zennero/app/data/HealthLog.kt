package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * HealthLog - what the till can see about itself.
 *
 * Two capture-only sources:
 *  - the last few deduped app errors, and
 *  - the last uncaught crash, persisted to LocalStore.config.
 *
 * Neither starts any new work; they just record what already failed.
 */
object HealthLog {
    private const val MAX = 8
    private val errors = ArrayDeque<Pair<Long, String>>()

    /** Record one failure line (deduped so a looping retry can't flood it). */
    fun error(message: String) {
        synchronized(errors) {
            // Only a repeat of the newest entry is dropped; the same message after a different one
            // is kept again.
            if (errors.lastOrNull()?.second == message.take(160)) return
            errors.addLast(System.currentTimeMillis() to message.take(160))
            // Keeps the newest 8 entries.
            while (errors.size > MAX) errors.removeFirst()
        }
    }

    fun recent(): JSONArray {
        val a = JSONArray()
        synchronized(errors) {
            errors.forEach { a.put(JSONObject().put("at", it.first).put("msg", it.second)) }
        }
        return a
    }

    /** Persist the exception as the last crash, then hand off to the original
     *  handler. */
    fun installCrashCapture() {
        // Taken before replacing, so the previous handler still runs after the crash is stored.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                // Names the first app frame rather than a library frame.
                val where = e.stackTrace.firstOrNull { it.className.startsWith("com.zennero") }
                    ?.let { " at ${it.fileName}:${it.lineNumber}" } ?: ""
                val line = "${e.javaClass.simpleName}: ${e.message ?: ""}$where".take(200)
                LocalStore.updateConfig(mapOf(
                    "lastCrash" to line,
                    "lastCrashAt" to System.currentTimeMillis().toString()))
            }
            prev?.uncaughtException(thread, e)
        }
    }

    /** (timestamp, description) of the last captured crash, or null if none. */
    fun lastCrash(): Pair<Long, String>? {
        val c = LocalStore.loadConfig()
        val msg = c["lastCrash"].orEmpty()
        // A missing or unparsable time counts as no crash.
        val at = c["lastCrashAt"]?.toLongOrNull() ?: 0L
        return if (msg.isNotBlank() && at != 0L) at to msg else null
    }
}
