/*
 * Draws one row of a sold-items list inside a lazy list item, taking the sale at the given index
 * from the list held by the class. The row shows the 1-based position, the name, the quantity and
 * the revenue. The caller invokes it as an extension on LazyItemScope with an index, which must
 * lie within items. Rows at even indices get a light fill and rows at odd indices stay
 * transparent.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

import java.util.Locale

// Row of one item-sale: index, name, qty, revenue.
private class ItemsSoldListItem(
    private val items: List<ItemSale>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the lazy list's item count
        // must equal items.size.
        val it = items[index]
        var rowModifier = Modifier.fillMaxWidth()
        // The clip comes before the background so the stripe fill gets rounded corners, and the
        // padding comes last so it insets the content inside the filled area.
        rowModifier = rowModifier.clip(RoundedCornerShape(8.dp))
        // Index 0 is shaded, index 1 is transparent, index 2 is shaded, and so on.
        rowModifier = rowModifier.background(if (index % 2 == 0) Color(0xFFF8FAFC) else Color.Transparent)
        rowModifier = rowModifier.padding(horizontal = 8.dp, vertical = 8.dp)
        val rowMod = rowModifier
        val rowHA = Arrangement.spacedBy(8.dp)
        Row(
            modifier = rowMod,
            horizontalArrangement = rowHA,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Index 0 displays as "1".
            val idxStr = (index + 1).toString()
            // The minimum width keeps names lined up when positions grow from one digit to two.
            val idxMod = Modifier.widthIn(min = 22.dp)
            Text(
                text = idxStr,
                modifier = idxMod,
                color = Color(0xFF94A3B8),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weight gives the name all the width left over after the index and the right
            // column, and a longer name wraps to two lines and then ends in an ellipsis.
            val nameMod = Modifier.weight(1f)
            Text(
                text = it.name,
                modifier = nameMod,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            val rightCol = Alignment.End
            Column(horizontalAlignment = rightCol) {
                // A qty of 3 shows as "×3".
                val qtyStr = "×" + it.qty
                Text(
                    text = qtyStr,
                    color = Color(0xFF1D4ED8),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                )
                // Locale.ENGLISH keeps a '.' decimal separator on every device, and 12.5 renders
                // as "12.500".
                val rev = String.format(Locale.ENGLISH, "%.3f", it.revenue)
                Text(
                    text = rev,
                    color = Color(0xFF475569),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
