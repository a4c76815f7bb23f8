// Stand-in for Firebase's DataSnapshot: an immutable view of one node of the in-process tree
// kept by FirebaseDatabase (this folder). getValue(Class) converts to String, Long, Int, Double
// and Boolean (numbers widen or narrow) and to Map/List; it maps no app classes (it throws).
package com.google.firebase.database

class DataSnapshot internal constructor(
    val key: String?,
    private val node: Any?,
) {
    /** Map (object), List (object with keys 0..n, mostly filled), String, Long, Double, Boolean or null. */
    val value: Any? get() = plain(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) }.orEmpty()

    fun child(path: String): DataSnapshot {
        val segments = FirebaseDatabase.segments(path)
        return DataSnapshot(segments.lastOrNull() ?: key, FirebaseDatabase.nodeAt(node, segments))
    }

    fun exists(): Boolean = node != null

    fun <T> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        val converted: Any? = when (valueType) {
            String::class.java -> v as? String
            Boolean::class.java, Boolean::class.javaObjectType -> v as? Boolean
            Long::class.java, Long::class.javaObjectType ->
                (v as? Number)?.takeIf { it.toDouble() in Long.MIN_VALUE.toDouble()..Long.MAX_VALUE.toDouble() }?.toLong()
            Int::class.java, Int::class.javaObjectType ->
                (v as? Number)?.takeIf { it.toDouble() in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() }?.toInt()
            Double::class.java, Double::class.javaObjectType -> (v as? Number)?.toDouble()
            else -> v.takeIf { valueType.isInstance(it) }
        }
        @Suppress("UNCHECKED_CAST")
        return (converted ?: throw IllegalStateException(
            "Cannot convert a ${v.javaClass.name} to ${valueType.name} (this stand-in maps no app classes)"
        )) as T
    }

    private fun plain(n: Any?): Any? {
        if (n !is Map<*, *>) return n
        val indexes = n.keys.map { (it as String).toIntOrNull() ?: -1 }
        return if (indexes.all { it >= 0 } && 2 * n.size > indexes.max() + 1) {
            MutableList<Any?>(indexes.max() + 1) { null }.also { list -> n.forEach { (k, v) -> list[(k as String).toInt()] = plain(v) } }
        } else {
            LinkedHashMap<String, Any?>().also { map -> n.forEach { (k, v) -> map[k as String] = plain(v) } }
        }
    }
}
