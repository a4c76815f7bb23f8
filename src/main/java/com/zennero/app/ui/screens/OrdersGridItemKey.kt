/*
 * Turns a per-order key function into a per-index one through items[i].
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.OrderRecord

internal class OrdersGridItemKey(
    private val key: (OrderRecord) -> Any,
    private val items: List<OrderRecord>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
