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
