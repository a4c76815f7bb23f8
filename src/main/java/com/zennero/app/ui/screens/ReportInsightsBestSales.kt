/*
 * Draws the best-selling items as ranked green bars, each scaled against the largest quantity in
 * the list, or placeholder bars when the list is empty.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zennero.app.data.ItemSale
import com.zennero.app.model.Localization

@Composable
fun ColumnScope.BestSeller(best: List<ItemSale>, language: String) {
    if (best.isEmpty()) {
        PlaceholderBars(Color(0xFF16A34A))
        return
    }

    // The floor of 1 avoids dividing by zero when every quantity is zero; quantities 8 and 4 give
    // fractions 1.0 and 0.5.
    val maxQty = best.maxOf { it.quantity }.coerceAtLeast(1)
    best.forEachIndexed { index, item ->
        BarRow(
            index + 1,
            Localization.getItemName(item.name, language),
            "${item.quantity}",
            item.quantity.toFloat() / maxQty,
            Color(0xFF16A34A),
            index * 90
        )
    }
}
