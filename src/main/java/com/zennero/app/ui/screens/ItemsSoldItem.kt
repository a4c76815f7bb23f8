/*
 * Shows the items-sold panel for the filtered orders as a grid item, full width and at most 320 dp
 * tall.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.model.OrderRecord
import com.zennero.app.viewmodel.PosUiState

internal class ItemsSoldItem(
    private val filteredOrders: List<OrderRecord>,
    private val uiStateOpt: State<PosUiState>?,
    private val currentLanguage: String,
    private val menuNamesAr: Map<String, String>
) {
    @Composable
    fun LazyGridItemScope.Content() {
        // Falls back to "OMR" when uiStateOpt is null.
        val currencySymbol = uiStateOpt?.value?.currencySymbol ?: "OMR"
        // Keyed on language and name map, so ItemsSoldPanel receives the same lambda instance
        // until either changes. Each call resolves a name through localItemName.
        val localName = remember(currentLanguage, menuNamesAr) { { name: String -> localItemName(currentLanguage, menuNamesAr, name) } }
        ItemsSoldPanel(filteredOrders, currencySymbol, localName, Modifier.fillMaxWidth().heightIn(max = 320.dp))
    }
}
