package com.zennero.app.ui.screens

/** Orders item sales by qty, descending. */
internal class ItemSalesQtyComparator : Comparator<ItemSale> {
    /**
     * Arguments are swapped so larger qty sorts first, e.g. 5 before 3.
     */
    override fun compare(a: ItemSale, b: ItemSale) = compareValues(b.qty, a.qty)
}
