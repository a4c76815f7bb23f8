/*
 * Adapts a per-order key function to the grid's index-based key lambda.
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.OrderRecord

internal class OrderGridItemsKeyCopy(
    private val key: (OrderRecord) -> Any?,
    private val items: List<OrderRecord>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
