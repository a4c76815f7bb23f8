/*
 * Wraps OrdersHeader so it can sit as a single lazy-grid item. invoke ignores the item scope and
 * passes all eleven constructor values through. The MutableState fields are passed as holders, not
 * as values, so whatever OrdersHeader writes to them, such as filters, search text or dialog
 * visibility, is seen by whoever owns those states.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zennero.app.model.OrderRecord
import com.zennero.app.viewmodel.PosUiState

/** Orders header in a single grid slot. */
private class OrdersHeaderContent(
    private val dateOrders: List<OrderRecord>,
    private val uiStateOpt: State<PosUiState?>?,
    private val currentLanguage: String,
    private val dateMode: MutableState<OrderDateMode>,
    private val dateRange: MutableState<OrderDateRange>,
    private val showDateDialog: MutableState<Boolean>,
    private val activeFilter: MutableState<OrderFilterTab>,
    private val notificationMsg: MutableState<String?>,
    private val branchFilter: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val filteredOrders: List<OrderRecord>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Arguments are positional, so their order must match OrdersHeader's parameters; swapping
        // two MutableState<String> values such as branchFilter and searchQuery would still
        // compile.
        OrdersHeader(
            dateOrders,
            uiStateOpt,
            currentLanguage,
            dateMode,
            dateRange,
            showDateDialog,
            activeFilter,
            notificationMsg,
            branchFilter,
            searchQuery,
            filteredOrders,
        )
    }
}
