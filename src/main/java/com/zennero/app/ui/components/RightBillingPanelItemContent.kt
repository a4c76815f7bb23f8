/*
 * Turns list-wide order callbacks into per-row callbacks for OrderItemRow inside a lazy list.
 * invoke is given an index, takes the item at that index and binds it into lambdas that no longer
 * need an OrderItem argument. The remembered lambdas keep the same reference across recompositions
 * while their callback and item stay equal.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zennero.app.model.OrderItem

internal class RightBillingPanelItemContent(
    private val items: List<OrderItem>,
    private val currentLanguage: String,
    private val onQuantityChange: (OrderItem, Int) -> Unit,
    private val onRemoveItem: (OrderItem) -> Unit,
    private val sentUnitsOf: (OrderItem) -> Int,
    private val returnableUnitsOf: (OrderItem) -> Int,
    private val canUndoReturn: (OrderItem) -> Boolean,
    private val onReturnItem: (OrderItem, Int) -> Unit,
    private val onUpdateItemNotes: (OrderItem, String) -> Unit,
    private val quickNotes: List<String>,
    private val onQuickNotesChange: ((List<String>) -> Unit)?,
    private val onUpdateItemPrice: ((OrderItem, Double, Boolean) -> Unit)? = null
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException, so items must
        // match the count given to the lazy list.
        val item = items[index]
 
        // A new lambda is built only when the callback or the item changes.
        val onQuantityChangeItem = remember(onQuantityChange, item) {
            { quantity: Int -> onQuantityChange(item, quantity) }
        }
        val onRemoveItemItem = remember(onRemoveItem, item) {
            { onRemoveItem(item) }
        }
        // These counts are not remembered, so each recomposition asks the lookup functions again.
        val sentUnits = sentUnitsOf(item)
        val returnableUnits = returnableUnitsOf(item)
        val canUndo = canUndoReturn(item)
        val onReturnItemItem = remember(onReturnItem, item) {
            { units: Int -> onReturnItem(item, units) }
        }
        val onUpdateItemNotesItem = remember(onUpdateItemNotes, item) {
            { notes: String -> onUpdateItemNotes(item, notes) }
        }
 
        // onPriceChange is null when onUpdateItemPrice is null. It is not remembered, so each
        // composition builds a new lambda.
        OrderItemRow(
            item = item,
            currentLanguage = currentLanguage,
            onQuantityChange = onQuantityChangeItem,
            onRemove = onRemoveItemItem,
            sentUnits = sentUnits,
            returnableUnits = returnableUnits,
            canUndoReturn = canUndo,
            onReturnItem = onReturnItemItem,
            onUpdateItemNotes = onUpdateItemNotesItem,
            quickNotes = quickNotes,
            onQuickNotesChange = onQuickNotesChange,
            onPriceChange = onUpdateItemPrice?.let { update -> { price: Double, keep: Boolean -> update(item, price, keep) } }
        )
    }
}
