/*
 * Runs as a suspending effect that waits 700 ms, then compares the local purchase items with the
 * view model's state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zennero.app.model.PurchaseItem
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.delay

/* Debounces purchase item edits before pushing them to the view model. */
class PurchaseItemsSyncEffect(
    private val viewModel: PosViewModel,
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val uiState: State<PosUiState>
) {
    suspend fun invoke() {
        // If the effect is cancelled and restarted on each edit, only an edit left alone for 700
        // ms gets past this delay.
        delay(700)
        // When the lists are equal, no update is sent.
        if (purchaseItems.value != uiState.value.purchaseItems) {
            viewModel.setPurchaseItems(purchaseItems.value)
        }
    }
}
