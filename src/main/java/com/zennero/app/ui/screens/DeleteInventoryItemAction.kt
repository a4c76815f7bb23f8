/*
 * Click handler that deletes its menu item by id through the view model, then posts a notification
 * naming it. With a null view model only the message is set.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import com.zennero.app.model.MenuItem
import com.zennero.app.viewmodel.PosViewModel

internal class DeleteInventoryItemAction(
    private val viewModel: PosViewModel?,
    private val item: MenuItem,
    private val notificationMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewModel?.deleteMenuItem(item.id)
        notificationMsg.value = "Deleted item '${item.name}'"
    }
}
