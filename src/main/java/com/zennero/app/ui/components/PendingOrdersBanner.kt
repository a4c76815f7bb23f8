/*
 * Samples the clock once a minute and asks the view model for late unpaid orders at that time.
 * NOTICE_OFF makes the composable return before drawing anything.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

import kotlinx.coroutines.delay

// The banner is switched off; late orders are still looked up but nothing is shown.
private const val NOTICE_OFF = true

@Composable
fun PendingOrdersBanner(
    state: PosUiState,
    viewModel: PosViewModel
) {
    // Clock that refreshes once a minute.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        // The loop stops only when produceState's coroutine is cancelled as the banner leaves
        // composition.
        while (true) {
            delay(60_000L)
            value = System.currentTimeMillis()
        }
    }

    // This runs again on each recomposition, including the one caused by every minute tick.
    val openLateBills = viewModel.lateUnpaidOrders(state, now)

    if (openLateBills.isEmpty() || NOTICE_OFF) return
}

private fun openPendingOrders(viewModel: PosViewModel) {
    // Asks the view model to show the pending orders list.
    viewModel.showPendingOrders()
}
