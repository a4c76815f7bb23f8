/*
 * Keeps a process-wide, thread-shared map from order id to display number; a ConcurrentHashMap
 * lets callers on different threads store and read numbers concurrently.
 */
package com.zennero.app.model

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory map from order id to its display number, kept for the life of
 * the process. Ids never remembered read as an empty string.
 */
object OrderNumbers {
    private val numbers = ConcurrentHashMap<String, String>()

    fun stored(orderId: String): String = numbers[orderId].orEmpty()

    /** Blank ids or numbers are ignored. With [overwrite] an existing number
     *  is replaced; otherwise a number is stored only if none is present. */
    fun remember(orderId: String, no: String, overwrite: Boolean = true) {
        if (orderId.isBlank() || no.isBlank()) return
        // putIfAbsent checks and inserts atomically, so with overwrite off the first number stored
        // wins even when callers race.
        if (overwrite) numbers[orderId] = no else numbers.putIfAbsent(orderId, no)
    }
}

/**
 * Display number of [orderId] for its business day: a number remembered in [OrderNumbers] wins;
 * otherwise its place among the same-day ids of [idsOldestFirst] ("#ORD-YYMMDD-HHMMSS" ids sort
 * by time, so the list order does not matter), or the next number when it is not listed yet.
 * Ids without a business day ([BusinessDay.idDay]) give "".
 */
fun dailyOrderNo(orderId: String, idsOldestFirst: List<String>): String {
    OrderNumbers.stored(orderId).let { if (it.isNotBlank()) return it }
    val day = BusinessDay.idDay(orderId) ?: return ""
    return (idsOldestFirst.distinct().count { it < orderId && BusinessDay.idDay(it) == day } + 1).toString()
}

/** [dailyOrderNo] of every id in [ids] that has one, keyed by order id. */
fun dailyOrderNumbers(ids: List<String>): Map<String, String> {
    val numbers = HashMap<String, String>()
    ids.distinct().groupBy { BusinessDay.idDay(it) }.forEach { (day, sameDay) ->
        if (day != null) sameDay.sorted().forEachIndexed { i, id ->
            numbers[id] = OrderNumbers.stored(id).ifBlank { (i + 1).toString() }
        }
    }
    return numbers
}
