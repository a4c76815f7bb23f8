/*
 * Wraps another comparator and breaks its ties by the natural order of itemName, so equally ranked
 * discounts come out in name order.
 */
package com.zennero.app.ui.screens

import com.zennero.app.data.ItemDiscount

import kotlin.comparisons.compareValues

internal class NameTieBreakComparator<T : ItemDiscount>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.itemName, b.itemName)
    }
}
