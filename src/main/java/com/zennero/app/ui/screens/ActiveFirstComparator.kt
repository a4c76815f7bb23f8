/*
 * Orders discounts only by whether activeAt(now) holds, so two active or two inactive discounts
 * tie.
 */
package com.zennero.app.ui.screens

import com.zennero.app.data.ItemDiscount

// Discounts active at the given time sort before inactive ones.
internal class ActiveFirstComparator<T>(private val now: Long) : Comparator<ItemDiscount> {
    override fun compare(a: ItemDiscount, b: ItemDiscount): Int {
        val aa = a.activeAt(now)
        val ba = b.activeAt(now)
        // For Booleans, false ranks below true, so the swapped operands put active first. Active a
        // against inactive b gives -1.
        if (aa != ba) return ba.compareTo(aa)
        return 0
    }
}
