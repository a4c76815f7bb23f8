package com.zennero.app.ui.screens

/**
 * Maps an item index of the store expense list to the key of the item at that index.
 */
internal class ExpenseItemsKey(
    private val key: (StoreExpenseEntry) -> Any?,
    private val items: List<StoreExpenseEntry>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the key comes from the item there, not from the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
