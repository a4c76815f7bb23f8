/*
 * Provides the cancel action for purchase item editing by resetting the shared editingPurchaseItem
 * state to null.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Text button that clears the purchase item being edited.
class CancelPurchaseItemEditButton(
    private val editingPurchaseItem: MutableState<PurchaseItem?>
) {
    @Composable
    operator fun invoke() {
                                // Setting the state to null is the whole effect of a click.
                                // Whatever reads editingPurchaseItem decides what a null value
                                // shows.
                                TextButton(onClick = {
                                    editingPurchaseItem.value = null
                                }, content = `ComposableSingletons$AuxiliaryScreensKt`.lambda_131)
    }
}
