/*
 * Renders one table card in a lazy grid of restaurant tables, looking the table up by index. Each
 * callback is remembered with the view model and that table as keys, so it is rebuilt only when
 * one of them changes. It hands the qrTable and notificationMsg state holders to the actions built
 * by qrTableAction and notificationAction.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zennero.app.model.RestaurantTable
import com.zennero.app.viewmodel.PosViewModel

private class SettingsGridTableItem(
    private val items: List<RestaurantTable>,
    private val viewModel: PosViewModel,
    private val qrTable: MutableState<RestaurantTable?>,
    private val notificationMsg: MutableState<String?>,
) {
@Composable
private operator fun LazyGridItemScope.invoke(index: Int) {
                DiningTableVisualCard(
                    table = items[index],
                    onShowQr = remember(viewModel, items[index]) {
                        qrTableAction(viewModel, items[index], qrTable)
                    },
                    onNotify = remember(viewModel, items[index]) {
                        notificationAction(viewModel, items[index], notificationMsg)
                    }
                )
            }
}
