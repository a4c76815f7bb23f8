package com.zennero.app.ui.screens

/**
 * Maps an item index of the purchase item list to the key of the item at that index.
 */
internal class PurchaseItemsKey(
    private val key: (PurchaseItem) -> Any?,
    private val items: List<PurchaseItem>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the key comes from the item there, not from the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
