/*
 * Binds one order item to a remove callback, giving a no-argument handler that removes that item.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.OrderItem

internal class RightBillingPanelRemoveItem(
    private val onRemoveItem: (OrderItem) -> Unit,
    private val item: OrderItem,
) : () -> Unit {

    override fun invoke() {
        onRemoveItem(item)
    }
}
