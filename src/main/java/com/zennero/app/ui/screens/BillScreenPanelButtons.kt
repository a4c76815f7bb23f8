/*
 * Lays out one switch tile per pay button, two to a row, and shows or hides each button through
 * the view model; a tile is on while its key is absent from uiState.hiddenPayButtons.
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

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BillScreenPanelButtons(
    buttons: List<Triple<String, String, ImageVector>>,
    uiState: PosUiState,
    viewModel: PosViewModel,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 2,
    ) {
        // Each Triple is split into key, label and icon, and the key is what both the check and
        // the callback use.
        buttons.forEach { (key, label, icon) ->
            val checked = key !in uiState.hiddenPayButtons
            // Keying remember on viewModel and key keeps one callback per button across
            // recompositions.
            SwitchTile(label, checked, icon, modifier = Modifier.weight(1f),
                onChange = remember(viewModel, key) {
                    { on: Boolean -> viewModel.setPayButtonVisible(key, on) }
                })
        }
    }
}
