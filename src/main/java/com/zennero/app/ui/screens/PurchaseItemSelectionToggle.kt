package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

/** Flips the selection flag for the single item matching [item] by id, leaving others untouched. */
internal class PurchaseItemSelectionToggle(
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val item: PurchaseItem
) : Function0<Unit> {
    override fun invoke() {
        // Every item with this id is flipped, and a new list is assigned so observers of the state
        // see the change.
        purchaseItems.value = purchaseItems.value.map {
            if (it.id == item.id) it.copy(isSelected = !it.isSelected) else it
        }
    }
}
