/*
 * Click handler that stores its menu item in the shared editingItem state, marking that item as
 * being edited.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem

internal class EditInventoryItemAction(
    private val item: MenuItem,
    private val editingItem: MutableState<MenuItem?>
) : () -> Unit {
    override fun invoke() {
        editingItem.value = item
    }
}
