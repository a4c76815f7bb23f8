/*
 * Binds one order item to an optional return callback together with a quantity; if the callback is
 * null, invoking does nothing.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.OrderItem

internal class RightBillingPanelReturnItem(
    private val onReturnItem: ((OrderItem, Int) -> Unit)?,
    private val item: OrderItem,
) : (Int) -> Unit {

    override fun invoke(q: Int) {
        onReturnItem?.invoke(item, q)
    }
}
