package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.PurchaseItem

/**
 * Removes the item matching [item] by id from the queue and announces which one was dropped.
 */
internal class PurchaseItemRemover(
    private val item: PurchaseItem,
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val notificationMsg: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        purchaseItems.value = purchaseItems.value.filter { it.id != item.id }
        // The message uses the captured item's name, which is still available after every entry
        // with that id has been filtered out.
        notificationMsg.value = "Item '${item.name}' removed from purchase order."
    }
}
