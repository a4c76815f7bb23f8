/*
 * Removes a table by id through the view model, then writes a confirmation naming that table into
 * shared notification state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

internal class DeleteTableAction(
    val viewModel: PosViewModel,
    val table: RestaurantTable,
    val notificationMsg: MutableState<String?>
) {
    operator fun invoke() = run {
        viewModel.deleteTable(table.id)
        notificationMsg.value = "Table '${table.name}' deleted successfully."
    }
}
