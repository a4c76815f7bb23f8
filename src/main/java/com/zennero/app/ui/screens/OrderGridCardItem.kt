/*
 * Renders one order card in a lazy grid. The grid calls invoke with an index, and the order at
 * that index is passed to ordersScreenViewOrderCard together with every captured setting and state
 * holder. The class keeps no state of its own. The MutableState holders belong to the caller, so
 * writes to them are seen wherever they are read.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zennero.app.model.OrderRecord
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

internal class OrderGridCardItem(
    private val items: List<OrderRecord>,
    private val onTriggerEditOrder: (OrderRecord) -> Unit,
    private val historyMode: Boolean,
    private val phoneLayout: Boolean,
    private val waiterPhone: Boolean,
    private val viewingOrderDetailsDelegate: MutableState<OrderRecord?>,
    private val waiterView: Boolean,
    private val viewModel: PosViewModel?,
    private val uiStateOpt: State<PosUiState>,
    private val dayNumbers: Map<Long, Int>,
    private val currentLanguage: String,
    private val nowMsDelegate: MutableState<Long>,
) : @Composable LazyGridItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // items must be the list the grid was sized from, or the index can fall outside it and
        // throw.
        val order = items[index]
            // The item scope is not forwarded, so the card receives only the order and the
            // captured values.
            ordersScreenViewOrderCard(
                onTriggerEditOrder = onTriggerEditOrder,
                historyMode = historyMode,
                phoneLayout = phoneLayout,
                waiterPhone = waiterPhone,
                viewingOrderDetailsDelegate = viewingOrderDetailsDelegate,
                waiterView = waiterView,
                viewModel = viewModel,
                uiStateOpt = uiStateOpt,
                dayNumbers = dayNumbers,
                currentLanguage = currentLanguage,
                nowMsDelegate = nowMsDelegate,
                order = order
            )
    }
}
