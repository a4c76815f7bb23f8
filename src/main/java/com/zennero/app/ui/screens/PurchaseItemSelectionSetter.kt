package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Sets the selection flag for the single item matching [item] by id to the exact value passed in.
 */
internal class PurchaseItemSelectionSetter(
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val item: PurchaseItem
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // Assigning the given value rather than flipping it means repeating the same call leaves
        // the selection unchanged.
        purchaseItems.value = purchaseItems.value.map {
            if (it.id == item.id) it.copy(isSelected = checked) else it
        }
    }
}
