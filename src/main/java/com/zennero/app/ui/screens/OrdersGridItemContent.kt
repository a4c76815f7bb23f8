/*
 * Renders the order at a grid index as an OrderCard, forwarding settings captured at construction.
 * The mutable states, the selected order details and the clock, are the caller's own objects, so
 * OrderCard works on shared state rather than copies.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zennero.app.model.OrderRecord
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// Item content for the orders grid: one order card per index.
internal class OrdersGridItemContent(
    private val items: List<OrderRecord>,
    private val onTriggerEditOrder: (OrderRecord) -> Unit,
    private val historyMode: Boolean,
    private val phoneLayout: Boolean,
    private val waiterPhone: Boolean,
    private val viewingOrderDetailsState: MutableState<OrderRecord?>,
    private val waiterView: Boolean,
    private val viewModel: PosViewModel,
    private val uiStateOpt: State<PosUiState>?,
    private val dayNumbers: Map<String, Int>,
    private val currentLanguage: String,
    private val nowMsState: MutableState<Long>
) {
    /**
     * Called per grid index. items[index] throws for an index outside the list, so the grid's item
     * count must match items.size.
     */
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val order = items[index]
        // Hands OrderCard the clock state object itself rather than a snapshot of its current
        // value.
        OrderCard(
            order = order,
            historyMode = historyMode,
            phoneLayout = phoneLayout,
            waiterPhone = waiterPhone,
            viewingOrderDetailsState = viewingOrderDetailsState,
            waiterView = waiterView,
            viewModel = viewModel,
            uiStateOpt = uiStateOpt,
            dayNumbers = dayNumbers,
            currentLanguage = currentLanguage,
            onTriggerEditOrder = onTriggerEditOrder,
            nowMs = nowMsState
        )
    }
}
