package com.zennero.app.ui.screens

/**
 * Maps an item index of the store expense list to the content type of the item at that index.
 */
internal class ExpenseItemsContentType(
    private val contentType: (StoreExpenseEntry) -> Any?,
    private val items: List<StoreExpenseEntry>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the content type comes from the item there.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
