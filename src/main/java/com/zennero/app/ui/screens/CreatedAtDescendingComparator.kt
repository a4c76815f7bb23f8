/*
 * Sorts OrderRecord items newest first by comparing their createdAt values with the arguments
 * swapped.
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.OrderRecord
import java.util.Comparator
import kotlin.comparisons.compareValues

class CreatedAtDescendingComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        return compareValues((p1 as OrderRecord).createdAt, (p0 as OrderRecord).createdAt)
    }
}
