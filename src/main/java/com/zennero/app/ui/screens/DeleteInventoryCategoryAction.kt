/*
 * Click handler that deletes its category by id through the view model, then posts a removal
 * notice naming it. With a null view model only the message is set.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.Category
import com.zennero.app.viewmodel.PosViewModel

internal class DeleteInventoryCategoryAction(
    private val viewModel: PosViewModel?,
    private val category: Category,
    private val notificationMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewModel?.deleteCategory(category.id)
        notificationMsg.value = "Category '${category.name}' removed."
    }
}
