/*
 * Renders four summary cards from the item and category lists given at construction: total items,
 * vegetarian items, chef specials and categories. Each card gets weight 1f, so the cards share the
 * row width equally. The counts are computed again on each recomposition from those same lists.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon

internal class InventoryStatsRow(
    private val menuItemsList: List<MenuItem>,
    private val categoriesList: List<Category>
) {
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope
    ) {
        // FlowRowScope is a RowScope, so this lets each card's modifier use weight.
        val rowScope: RowScope = flowRowScope
        OrderStatCard(
            label = "Total Food Items",
            value = menuItemsList.size.toString(),
            valueColor = Color(0xFF334155),
            accentColor = borderLight,
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
        // Counts items with isVeg true. For an empty list, this count and every other count shown
        // is 0.
        val vegFoodCount = menuItemsList.count { it.isVeg }
        OrderStatCard(
            label = "Vegetarian",
            value = vegFoodCount.toString(),
            valueColor = Color(0xFF15803D),
            accentColor = Color(0xFFDCFCE7),
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
        // This count is separate from the vegetarian one, so a single item can add to both cards.
        val chefSpecialCount = menuItemsList.count { it.isChefSpecial }
        OrderStatCard(
            label = "Chef Special",
            value = chefSpecialCount.toString(),
            valueColor = primaryMaroon,
            accentColor = primaryMaroon.copy(alpha = 0.1f),
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
        OrderStatCard(
            label = "Categories",
            value = categoriesList.size.toString(),
            valueColor = Color(0xFFA16207),
            accentColor = Color(0xFFFEF3C7),
            modifier = with(rowScope) { Modifier.weight(1f) }
        )
    }
}
