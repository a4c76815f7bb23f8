/*
 * Binds one order item to a two-argument notes callback, so a handler that takes just the note
 * text still updates that item.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.OrderItem

internal class RightBillingPanelItemNotes(
    private val onUpdateItemNotes: (OrderItem, String) -> Unit,
    private val item: OrderItem,
) : (String) -> Unit {

    override fun invoke(note: String) {
        onUpdateItemNotes(item, note)
    }
}
