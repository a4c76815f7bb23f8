/*
 * Sorts customer entries newest first by comparing b.at against a.at, and equal times compare as
 * zero.
 */
package com.zennero.app.ui.components

import com.zennero.app.data.CustomerEntry

import java.util.Comparator

import kotlin.comparisons.compareValues

class CustomerEntryByAtDescending : Comparator<CustomerEntry> {
    override fun compare(
        a: CustomerEntry,
        b: CustomerEntry,
    ): Int = compareValues(b.at, a.at)
}
