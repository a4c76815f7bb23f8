/*
 * Shows one switch tile for each entry in pinRows. A tile is on unless its route key appears in
 * uiState.pinOff. Toggling a tile calls setPinRequired with that tile's key.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Settings: one "PIN required" toggle per route key; a key listed in pinOff is shown as off. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BillScreenPanelPinTiles(
    pinRows: List<Triple<String, String, ImageVector>>,
    uiState: PosUiState,
    viewModel: PosViewModel,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 2,
    ) {
        // Each Triple is split in order into route key, label and icon, so the caller must build
        // entries in that order.
        for ((routeKey, label, icon) in pinRows) {
            // Adding routeKey to the remember keys makes each tile's callback hold its own key.
            // Two entries with the same key would control the same setting.
            SwitchTile(
                label,
                routeKey !in uiState.pinOff,
                icon,
                Modifier.weight(1f),
                remember(viewModel, routeKey) {
                    { on: Boolean -> viewModel.setPinRequired(routeKey, on) }
                },
            )
        }
    }
}
