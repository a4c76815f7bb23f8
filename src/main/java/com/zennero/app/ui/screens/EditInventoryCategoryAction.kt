/*
 * Click handler that stores its category in the shared editingCategory state, marking that
 * category as being edited.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.Category

internal class EditInventoryCategoryAction(
    private val category: Category,
    private val editingCategory: MutableState<Category?>
) : () -> Unit {
    override fun invoke() {
        editingCategory.value = category
    }
}
