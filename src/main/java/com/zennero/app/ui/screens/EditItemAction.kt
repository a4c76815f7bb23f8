/*
 * Click handler that puts its menu item into the shared editingItem state, replacing any earlier
 * value.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem

internal class EditItemAction(
    private val item: MenuItem,
    private val editingItem: MutableState<MenuItem?>
) : () -> Unit {
    override fun invoke() {
        editingItem.value = item
    }
}
