/*
 * Sorts customer entries ascending by their at field using compareTo.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.CustomerEntry

private class CustomerEntryAtComparator : Comparator<CustomerEntry> {
    override fun compare(a: CustomerEntry, b: CustomerEntry): Int = a.at.compareTo(b.at)
}
