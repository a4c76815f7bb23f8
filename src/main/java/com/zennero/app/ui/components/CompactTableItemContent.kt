/*
 * Draws one grid cell as a CompactTableTile for the table at the given index and marks it selected
 * when it matches selectedTable. Clicking the tile passes that table to onTableSelect.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.zennero.app.model.RestaurantTable

class CompactTableItemContent(
    private val items: List<RestaurantTable>,
    private val selectedTable: RestaurantTable?,
    private val currentLanguage: String,
    private val onTableSelect: (RestaurantTable) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val table = items[index]
        // Selection compares ids, not instances, so a copy with the same id still counts as
        // selected; a null selectedTable selects nothing.
        val isSelected = selectedTable?.id == table.id

        CompactTableTile(
            table = table,
            isSelected = isSelected,
            currentLanguage = currentLanguage,
            onClick = {
                onTableSelect(table)
            }
        )
    }
}
