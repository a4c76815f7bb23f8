/*
 * Fills one grid slot with ItemsSoldPanel for the orders that are already filtered. It takes the
 * currency symbol from the optional UI state and builds a remembered resolver that maps item names
 * through localItemName for the current language.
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

/** Full-width items-sold panel for the filtered orders. */
private class ItemsSoldContent(
    private val filteredOrders: List<OrderRecord>,
    private val uiStateOpt: State<PosUiState?>?,
    private val currentLanguage: String,
    private val menuNamesAr: Map<String, String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        val planned = filteredOrders
        val ui = uiStateOpt?.value
        // "OMR" is used when the State holder is absent or when its value is null.
        val currencyCode = ui?.currencySymbol ?: "OMR"
        val lang = currentLanguage
        // The resolver is rebuilt only when the language or menuNamesAr changes, so the panel gets
        // a stable function between those changes.
        val resolveName = remember(currentLanguage, menuNamesAr) {
            { name: String -> localItemName(lang, menuNamesAr, name) }
        }
        val panelModifier = Modifier
            .fillMaxWidth()
            // Cap the panel height.
            .heightIn(max = 320.dp)
        ItemsSoldPanel(
            filteredOrders = planned,
            currencySymbol = currencyCode,
            localItemName = resolveName,
            modifier = panelModifier,
        )
    }
}
