package com.zennero.app.ui.screens

/**
 * Wraps a [primary] comparator and falls back to revenue desc as the tie-breaker.
 */
internal class ItemSalesThenRevenueComparator(
    private val primary: Comparator<ItemSale>
) : Comparator<ItemSale> {
    override fun compare(a: ItemSale, b: ItemSale): Int {
        val c = primary.compare(a, b)
        // Revenue decides only when primary ties, with higher revenue sorting first.
        return if (c != 0) c else compareValues(b.revenue, a.revenue)
    }
}
