/*
 * Composes one lazy grid cell for the table at the given index. It builds QR and notify handlers,
 * each bound to the shared qrTable or notificationMsg state, and passes them to
 * DiningTableVisualCard.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

class TableGridItem(
    private val items: List<RestaurantTable>,
    private val viewModel: PosViewModel,
    private val qrTable: MutableState<RestaurantTable?>,
    private val notificationMsg: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val table = items[index]
        // The key includes table, so when another table moves to the same index it gets new
        // handlers. Otherwise the cell would keep handlers bound to the previous table.
        val onShowQr = remember(viewModel, table) {
            ShowTableQrAction(viewModel, table, qrTable)
        }
        val onNotify = remember(viewModel, table) {
            DeleteTableAction(viewModel, table, notificationMsg)::invoke
        }
        DiningTableVisualCard(table, onShowQr, onNotify)
    }
}
