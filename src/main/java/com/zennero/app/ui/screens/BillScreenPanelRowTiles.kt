/*
 * Shows two switch tiles for table display settings. Each tile shows a flag read from uiState and
 * sends toggles to a setter on the view model. The tiles do not keep their own copy of the value,
 * so a switch shows whatever the next uiState holds.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Settings: toggles for tables on the dashboard and tables shown full page, two per row. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BillScreenPanelRowTiles(
    uiState: PosUiState,
    viewModel: PosViewModel,
) {
    // With at most two items per row and weight(1f) on each tile, the two tiles split the row
    // width equally, with 6 dp gaps between them.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        maxItemsInEachRow = 2,
    ) {
        // The remember keyed on viewModel gives SwitchTile the same lambda on every recomposition;
        // it makes a new one only if a different view model is passed in.
        SwitchTile(
            "Show tables",
            uiState.tablesOnDashboard,
            Icons.Default.GridView,
            Modifier.weight(1f),
            remember(viewModel) {
                { on: Boolean -> viewModel.setTablesOnDashboard(on) }
            },
        )
        // This is the second item in the FlowRow, so it takes the other half of the first row.
        SwitchTile(
            "Tables full page",
            uiState.tablesFullPage,
            Icons.Default.Fullscreen,
            Modifier.weight(1f),
            remember(viewModel) {
                { on: Boolean -> viewModel.setTablesFullPage(on) }
            },
        )
    }
}
