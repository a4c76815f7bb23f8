package com.zennero.app.ui.screens

/**
 * Maps an item index of the purchase item list to the content type of the item at that index.
 */
internal class PurchaseItemsContentType(
    private val contentType: (PurchaseItem) -> Any?,
    private val items: List<PurchaseItem>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the content type comes from the item there.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
