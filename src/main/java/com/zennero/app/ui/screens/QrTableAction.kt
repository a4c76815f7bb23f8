/*
 * When invoked, it makes sure the view model has a QR id, then selects the given table by storing
 * it in shared state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

private class QrTableAction(
    val viewModel: PosViewModel,
    val table: RestaurantTable,
    val qrTable: MutableState<RestaurantTable?>
) {
    operator fun invoke() = run {
        viewModel.ensureQrId()
        qrTable.value = table
    }
}
