/*
 * Click handler that puts its category into the shared editingCategory state, replacing any
 * earlier value.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.Category

internal class EditCategoryAction(
    private val category: Category,
    private val editingCategory: MutableState<Category?>
) : () -> Unit {
    override fun invoke() {
        editingCategory.value = category
    }
}
