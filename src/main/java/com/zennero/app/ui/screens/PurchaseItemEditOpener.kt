package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PurchaseItem

/** Marks [item] as the purchase item being edited. */
internal class PurchaseItemEditOpener(
    private val item: PurchaseItem,
    private val editingPurchaseItem: MutableState<PurchaseItem?>
) : Function0<Unit> {
    override fun invoke() {
        // This stores the item captured at construction, so later copies made in the list do not
        // update it.
        editingPurchaseItem.value = item
    }
}
