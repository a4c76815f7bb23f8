/*
 * Binds one order item to a quantity callback, so a control reporting only the new quantity
 * updates that item.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.OrderItem

internal class RightBillingPanelQuantityChange(
    private val onQuantityChange: (OrderItem, Int) -> Unit,
    private val item: OrderItem,
) : (Int) -> Unit {

    override fun invoke(q: Int) {
        onQuantityChange(item, q)
    }
}
