/*
 * Adapts a per-order content-type function to index form; null results pass straight through.
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.OrderRecord

private class OrdersGridItemContentType(
    private val contentType: (OrderRecord) -> Any?,
    private val items: List<OrderRecord>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
