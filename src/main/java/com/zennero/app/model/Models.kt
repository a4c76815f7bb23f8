/*
 * Pure helpers for bill display that merge or net order lines by item id, unit price and sign, and
 * format durations and times of day. They only read their input lists and build new ones, using
 * OrderItem.copy to change quantities.
 */
package com.zennero.app.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Collapse a bill's lines to one row per item. Same item id + same unit price
 * AND same sign (sale vs void) collapse: "Coffee ×3". `copy` keeps the first
 * occurrence's other fields.
 */
fun List<OrderItem>.mergedForBill(): List<OrderItem> {
    val out = mutableListOf<OrderItem>()
    for (item in this) {
        // Linear search keeps first-seen order: Coffee +2, Tea +1, Coffee +1 gives Coffee 3, Tea
        // 1; a Coffee −1 void stays a separate row.
        val i = out.indexOfFirst {
            it.menuItem.id == item.menuItem.id &&
                it.menuItem.price == item.menuItem.price && (it.quantity < 0) == (item.quantity < 0)
        }
        if (i >= 0) { out[i] = out[i].copy(quantity = out[i].quantity + item.quantity); continue }
        out.add(item)
    }
    return out
}

/**
 * Net a bill's lines: each void is filled against the chargeable lines of the
 * same item id and unit price, latest first. Only lines with a positive
 * remaining quantity are returned.
 */
fun List<OrderItem>.netForBill(): List<OrderItem> {
    // Zero-quantity lines are dropped here and never count as chargeable.
    val out = filter { it.quantity > 0 }.toMutableList()
    for (v in filter { it.quantity < 0 }) {
        var need = -v.quantity
        // Scans from the end so the latest sale absorbs the void first: Coffee +2, Coffee +1,
        // Coffee −2 leaves the +1 at 0 and the +2 at 1. Void quantity left with no match is
        // discarded.
        for (i in out.indices.reversed()) {
            if (need <= 0) break
            val p = out[i]
            if (p.menuItem.id == v.menuItem.id && p.menuItem.price == v.menuItem.price) {
                val take = minOf(need, p.quantity)
                out[i] = p.copy(quantity = p.quantity - take)
                need -= take
            }
        }
    }
    return out.filter { it.quantity > 0 }
}

/** A duration in ms as e.g. "13 min" / "2 h 5 min". */
fun formatWait(ms: Long): String {
    val mins = ms / 60_000L
    // Zero and negative durations also read "<1 min".
    if (mins < 1) return "<1 min"
    if (mins < 60) return "$mins min"
    val h = mins / 60
    val m = mins % 60
    // 125 minutes gives "2 h 5 min"; whole hours such as 120 give "2 h".
    return "$h h" + if (m > 0) " $m min" else ""
}

/**
 * A new formatter per call, using the default time zone, with 12-hour time and AM/PM.
 */
fun formatClock(ms: Long): String = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
    .format(Date(ms))
