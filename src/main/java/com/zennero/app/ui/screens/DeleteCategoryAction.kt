/*
 * Click handler that deletes its category through the view model, if one was given, then shows a
 * removal notice with the category name.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.Category
import com.zennero.app.viewmodel.PosViewModel

internal class DeleteCategoryAction(
    private val viewModel: PosViewModel?,
    private val category: Category,
    private val notificationMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (viewModel != null) {
            viewModel.deleteCategory(category.id)
        }
        // The notice is set whether or not viewModel is null.
        notificationMsg.value = "Category '${category.name}' removed."
    }
}
