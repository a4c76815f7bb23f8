/*
 * Builds a click handler that calls ensureQrId and then stores this table in qrTable, so the
 * caller can show its QR.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

internal fun ShowTableQrAction(
    viewModel: PosViewModel,
    table: RestaurantTable,
    qrTable: MutableState<RestaurantTable?>,
): () -> Unit {
    return {
        viewModel.ensureQrId()
        qrTable.value = table
    }
}
