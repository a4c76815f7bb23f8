/*
 * Shows two switch tiles for bill settings: printing on payment and kitchen tickets for tables.
 * Each tile reads its checked value from uiState and sends toggles to the matching view model
 * setter. The layout matches the other settings panels: a FlowRow with two equal-width tiles per
 * row.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Settings: bill printing and kitchen ticket toggles, two per row. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BillScreenPanelBillTiles(
    uiState: PosUiState,
    viewModel: PosViewModel,
) {
    // Two items per row plus weight(1f) on each tile makes both tiles the same width.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 2,
    ) {
        // The callback is remembered against viewModel, so recomposition does not give SwitchTile
        // a new lambda each time.
        SwitchTile(
            "Print bill when paid",
            uiState.printBillOnPay,
            Icons.Default.Receipt,
            Modifier.weight(1f),
            remember(viewModel) {
                { on: Boolean -> viewModel.setPrintBillOnPay(on) }
            },
        )
        // This tile reads kotOnlyForTables and writes it through setKotOnlyForTables.
        SwitchTile(
            "Table: kitchen ticket only",
            uiState.kotOnlyForTables,
            Icons.Default.Restaurant,
            Modifier.weight(1f),
            remember(viewModel) {
                { on: Boolean -> viewModel.setKotOnlyForTables(on) }
            },
        )
    }
}
