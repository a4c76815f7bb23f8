// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served here):
// one in-process JSON tree per process, shared by every getInstance(); writes apply at once and
// value listeners are called asynchronously on the Android main looper. No network, no persistence.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    /** Tree nodes: TreeMap<String, Any> (never empty) for objects, Long/Double/String/Boolean for
     * leaves. Nodes are never changed once built (copy on write), so snapshots can share them. */
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private class Registration(val path: List<String>, val listener: ValueEventListener) {
        var last: Any? = null
        @Volatile var active = true
    }

    internal fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    internal fun snapshot(path: List<String>): DataSnapshot =
        synchronized(this) { DataSnapshot(path.lastOrNull(), nodeAt(root, path)) }

    /** Applies every (path, value) at once; a null value deletes. Then listeners whose value
     * changed are called. */
    internal fun write(updates: Map<List<String>, Any?>) = synchronized(this) {
        val now = System.currentTimeMillis()
        updates.forEach { (path, value) -> root = setAt(root, path, normalize(value, now)) }
        registrations.forEach { if (nodeAt(root, it.path) != it.last) deliver(it) }
    }

    internal fun addListener(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        val registration = Registration(path, listener)
        registrations += registration
        deliver(registration)
    }

    internal fun removeListener(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        registrations.removeAll { (it.path == path && it.listener == listener).also { hit -> if (hit) it.active = false } }
    }

    private fun deliver(registration: Registration) {
        val node = nodeAt(root, registration.path)
        registration.last = node
        val snapshot = DataSnapshot(registration.path.lastOrNull(), node)
        post { if (registration.active) registration.listener.onDataChange(snapshot) }
    }

    private fun setAt(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap<String, Any>(keyOrder)
        @Suppress("UNCHECKED_CAST")
        (node as? Map<String, Any>)?.let { map.putAll(it) }
        val child = setAt(map[path[0]], path.subList(1, path.size), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.takeIf { it.isNotEmpty() }
    }

    /** App values to tree nodes: maps and lists become objects (list index = key), numbers
     * Long or Double (whole doubles read back as Long), ServerValue.TIMESTAMP the current time;
     * nulls and empty objects are dropped. */
    private fun normalize(value: Any?, now: Long): Any? = when (value) {
        null -> null
        ServerValue.TIMESTAMP -> now
        is Map<*, *> -> objectOf(value.entries.map { (k, v) -> "$k" to v }, now)
        is List<*> -> objectOf(value.mapIndexed { i, v -> "$i" to v }, now)
        is String, is Boolean, is Long -> value
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Number -> value.toDouble().let { d -> if (d % 1.0 == 0.0 && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) d.toLong() else d }
        else -> throw IllegalArgumentException("Cannot store a ${value.javaClass.name} (this stand-in maps no app classes)")
    }

    private fun objectOf(entries: List<Pair<String, Any?>>, now: Long): Any? {
        val map = TreeMap<String, Any>(keyOrder)
        entries.forEach { (k, v) -> normalize(v, now)?.let { map[k] = it } }
        return map.takeIf { it.isNotEmpty() }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic fun getInstance(): FirebaseDatabase = instance

        /** Child order: integer keys first, numerically, then the other keys as text. */
        private val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        internal fun nodeAt(node: Any?, path: List<String>): Any? =
            path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

        /** "a/b/c" to its segments. */
        internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
    }
}
