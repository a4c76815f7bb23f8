/*
 * Lays out the orders header's search box and, for non-waitress users outside the cancelled
 * screen, the print controls. The shared filter, date and dialog state holders are passed through
 * to the print controls unchanged.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.viewmodel.PosViewModel

// Search field, followed by the print controls outside the waiter and
// cancelled views.
@Composable
fun FlowRowScope.OrdersScreenViewSearchAndPrint(
    isWaitress: Boolean, showCancelledScreen: Boolean, compactHeader: Boolean,
    searchQuery: MutableState<String>, phoneLayout: Boolean,
    viewModel: PosViewModel, filteredOrders: List<OrderRecord>,
    showReportDialog: MutableState<Boolean>, isCompact: Boolean,
    activeFilter: MutableState<OrderFilterTab>,
    dateMode: MutableState<OrderDateMode>, dateRange: MutableState<OrderDateRange>) {
    // The width comes from the current screen info rather than from phoneLayout: full width on a
    // phone, otherwise at most 380dp.
    OrdersScreenViewSearchBox(compactHeader, searchQuery,
        if (LocalScreenInfo.current.isPhone) Modifier.fillMaxWidth()
        else Modifier.widthIn(max = 380.dp))
    // Either the waitress flag or the cancelled screen hides printing, which leaves only the
    // search box.
    if (!isWaitress && !showCancelledScreen) {
        OrdersScreenViewPrintControls(
            phoneLayout, viewModel, filteredOrders,
            showReportDialog, isCompact,
            activeFilter, dateMode, dateRange,
        )
    }
}
