/*
 * Click handler that deletes its menu item by id through the view model, if one was given, then
 * posts a deletion notice.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem
import com.zennero.app.viewmodel.PosViewModel

internal class DeleteItemAction(
    private val viewModel: PosViewModel?,
    private val item: MenuItem,
    private val notificationMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (viewModel != null) {
            viewModel.deleteMenuItem(item.id)
        }
        // The notice is set even when viewModel is null.
        notificationMsg.value = "Deleted item '${item.name}'"
    }
}
