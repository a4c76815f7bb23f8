/*
 * Keeps a file-backed queue of versioned records and exchanges them with the server's records
 * endpoint. enqueue edits the file under a lock without touching the network, flush sends up to
 * 200 queued entries and removes the ones the server accepted, and pull lists records changed
 * since a time. Queue reads and writes always run inside one lock, while network calls run outside
 * it.
 */
package com.zennero.app.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Фоновый канал записей.
 *
 * Запись не ждёт сети: enqueue() кладёт её в ЛОКАЛЬНУЮ очередь (файл record_queue.json)
 * и сразу возвращается. flush() отправляет очередь батчем и при успехе убирает
 * отправленное; при неудаче очередь остаётся до следующей попытки.
 */
object RecordSync {

    private const val ENDPOINT = "records.php"

    /** сериализуемая локальная запись */
    class Rec(val kind: String, val id: String, val branch: String,
              val v: Long, val deleted: Boolean, val data: String, val at: Long = 0L)

    /**
     * Guards every load-modify-save cycle of the queue file so that concurrent enqueue and flush
     * calls do not overwrite each other's changes.
     */
    private val lock = Any()
    private fun queueFile() = File(AppPaths.dataDir(".rpos_data"), "record_queue.json")

    /** устойчивый идентификатор хранилища для конкретного пользователя */
    private fun storeKey(email: String): String =
        email.trim().replace(".", "_")

    /**
     * Serializes deleted as 1 or 0, which loadQueue and pull read back with optInt(...) == 1.
     */
    private fun Rec.toJson() = JSONObject()
        .put("kind", kind).put("id", id).put("branch", branch)
        .put("v", v).put("deleted", if (deleted) 1 else 0).put("data", data)

    /**
     * A missing file gives an empty queue, and so does any read or JSON parse error; an unreadable
     * file is moved aside first, so the next save does not replace its records.
     */
    private fun loadQueue(): MutableList<Rec> = try {
        val f = queueFile()
        if (!f.exists()) mutableListOf() else {
            val a = JSONArray(f.readText(Charsets.UTF_8))
            (0 until a.length()).map { a.getJSONObject(it) }
                .map {
                    Rec(it.optString("kind"), it.optString("id"), it.optString("branch"),
                        it.optLong("v"), it.optInt("deleted") == 1, it.optString("data"))
                }.toMutableList()
        }
    } catch (e: Exception) {
        queueFile().let { it.renameTo(File(it.parentFile, it.name + ".bad." + System.currentTimeMillis())) }
        mutableListOf()
    }

    private fun saveQueue(q: List<Rec>) {
        try {
            val a = JSONArray(); q.forEach { a.put(it.toJson()) }
            queueFile().writeText(a.toString(), Charsets.UTF_8)
        } catch (e: Exception) {}
    }

    /**
     * Поставить запись в локальную очередь и НЕМЕДЛЕННО вернуться — без сети.
     * Если в очереди уже есть более новая версия этой записи (v выше), не затираем.
     */
    fun enqueue(rec: Rec) {
        synchronized(lock) {
            val q = loadQueue()
            // Drops queued entries with the same kind and id whose version is no higher than
            // rec.v, so if v=3 is queued and v=5 is enqueued, only v=5 remains.
            q.removeAll { it.kind == rec.kind && it.id == rec.id && it.v <= rec.v }
            q.add(rec)
            saveQueue(q)
        }
    }

    fun pendingCount(): Int = synchronized(lock) { loadQueue().size }

    /** Отправить до 200 записей очереди одним батчем. true = очередь опустела. При неудаче — останется. */
    fun flush(email: String, token: String): Boolean {
        // Snapshots the first 200 entries under the lock and then releases it, so the network call
        // never blocks enqueue.
        val q = synchronized(lock) { loadQueue().take(200) }
        if (q.isEmpty()) return true
        return try {
            val body = JSONObject().put("store", storeKey(email)).put("token", token)
                .put("action", "put")
                .put("records", JSONArray().also { arr -> q.forEach { arr.put(it.toJson()) } })
            val (code, resp) = ServerBackup.post(ENDPOINT, body)
            // Only HTTP 200 with ok=true counts as accepted; anything else, including a thrown
            // exception, leaves the queue untouched and returns false.
            if (code == 200 && resp?.optBoolean("ok") == true) {
                synchronized(lock) {
                    val cur = loadQueue()
                    // Reloads the queue and removes only exact kind, id and v matches from the
                    // sent batch, so an entry re-enqueued as v=6 while v=5 was in flight stays
                    // queued.
                    cur.removeAll { a -> q.any { b -> a.kind == b.kind && a.id == b.id && a.v == b.v } }
                    saveQueue(cur)
                    // Returns true only when nothing remains; for example, if the queue held 250
                    // entries and 200 were sent, it returns false.
                    cur.isEmpty()
                }
            } else false
        } catch (e: Exception) { false }
    }

    /**
     * Забрать записи, изменённые после `since`. Возвращает
     * (список записей, серверное время «now») либо null при неудаче.
     */
    fun pull(email: String, token: String, since: Long, kinds: List<String>): Pair<List<Rec>, Long>? {
        return try {
            val body = JSONObject().put("store", storeKey(email)).put("token", token)
                .put("action", "list").put("since", since)
                .put("kinds", JSONArray(kinds))
            val (code, resp) = ServerBackup.post(ENDPOINT, body)
            if (code != 200 || resp?.optBoolean("ok") != true) return null
            val arr = resp.optJSONArray("records") ?: JSONArray()
            val recs = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                Rec(it.optString("kind"), it.optString("id"), it.optString("branch"),
                    it.optLong("v"), it.optInt("deleted") == 1, it.optString("data"),
                    it.optLong("at"))
            }
            recs to resp.optLong("now")
        } catch (e: Exception) { null }
    }
}
