/*
 * Wraps the orders header as a lazy-grid item: the constructor captures everything the header
 * needs, and Content forwards it unchanged to OrdersHeader. The MutableState fields are the same
 * objects the caller holds. Any change OrdersHeader makes to date mode, date range, dialogs,
 * filter tab, search text, print flag, notification text or branch filter is therefore seen by the
 * caller's other readers. Plain values such as dateOrders, filteredOrders and periodRange are vals
 * fixed for the life of an instance, so passing new ones takes a new instance.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zennero.app.model.OrderRecord
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * uiStateOpt may be null and is handed on without a null check.
 */
internal class OrdersHeaderItem(
    private val compactHeader: Boolean,
    private val dateOrders: List<OrderRecord>,
    private val waiterPhone: Boolean,
    private val uiStateOpt: State<PosUiState>?,
    private val cancelledMode: Boolean,
    private val waiterView: Boolean,
    private val currentLanguage: String,
    private val periodRange: Pair<Long, Long>?,
    private val printUp: Boolean,
    private val dateModeState: MutableState<OrderDateMode>,
    private val dateRangeState: MutableState<OrderDateRange?>,
    private val showDateDialogState: MutableState<Boolean>,
    private val activeFilterState: MutableState<OrderFilterTab>,
    private val searchQueryState: MutableState<String>,
    private val phoneLayout: Boolean,
    private val viewModel: PosViewModel,
    private val filteredOrders: List<OrderRecord>,
    private val printOrderListState: MutableState<Boolean>,
    private val notificationMsgState: MutableState<String?>,
    private val showBillDateState: MutableState<Boolean>,
    private val showOnlineOrdersState: MutableState<Boolean>,
    private val showTableRequestsState: MutableState<Boolean>,
    private val branchFilterState: MutableState<String?>
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // Named arguments keep this one-to-one mapping independent of OrdersHeader's parameter
        // order.
        OrdersHeader(
            compactHeader = compactHeader,
            dateOrders = dateOrders,
            waiterPhone = waiterPhone,
            uiStateOpt = uiStateOpt,
            cancelledMode = cancelledMode,
            waiterView = waiterView,
            currentLanguage = currentLanguage,
            periodRange = periodRange,
            printUp = printUp,
            dateModeState = dateModeState,
            dateRangeState = dateRangeState,
            showDateDialogState = showDateDialogState,
            activeFilterState = activeFilterState,
            searchQueryState = searchQueryState,
            phoneLayout = phoneLayout,
            viewModel = viewModel,
            filteredOrders = filteredOrders,
            printOrderListState = printOrderListState,
            notificationMsgState = notificationMsgState,
            showBillDateState = showBillDateState,
            showOnlineOrdersState = showOnlineOrdersState,
            showTableRequestsState = showTableRequestsState,
            branchFilterState = branchFilterState,
        )
    }
}
