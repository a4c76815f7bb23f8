/*
 * Adapts a per-order contentType function to the index-based lambda the grid calls.
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.OrderRecord

internal class OrderGridItemsContentTypeCopy(
    private val contentType: (OrderRecord) -> Any?,
    private val items: List<OrderRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
