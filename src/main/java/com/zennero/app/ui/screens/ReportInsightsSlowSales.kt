/*
 * Draws slow-selling items as ranked orange bars scaled against the top quantity in the whole
 * report, so lengths compare with all items, not just these.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zennero.app.data.ItemSale
import com.zennero.app.data.SalesReport
import com.zennero.app.model.Localization

@Composable
fun ColumnScope.SlowMovers(report: SalesReport?, slow: List<ItemSale>, language: String) {
    // A null report or empty item sales falls back to 1; a max of 50 with an item at 1 gives 0.02,
    // which is raised to 0.04.
    val maxQty = (report?.itemSales?.maxOfOrNull { it.quantity } ?: 1).coerceAtLeast(1)
    slow.forEachIndexed { index, item ->
        BarRow(
            index + 1,
            Localization.getItemName(item.name, language),
            "${item.quantity}",
            // Keep a minimal bar visible even for items with few or no sales
            item.quantity.toFloat().div(maxQty).coerceAtLeast(0.04f),
            Color(0xFFF97316),
            index * 90
        )
    }
}
