/*
 * Lays out sold items as a grid of fixed-height tiles and picks the largest tile size whose rows
 * fit the height it is given. Calling the class with a BoxWithConstraints scope reads maxWidth and
 * maxHeight, picks a Snapshot, works out the column count from it, and then draws the items in
 * column-sized chunks inside a vertically scrolling column. Each tile shows a numbered name, the
 * quantity and the revenue formatted with the currency. On the two tallest tile sizes it also
 * draws a bar filled in proportion to qty over top.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight

/**
 * Rows are drawn in list order, so the number shown on each tile follows that order; top is the
 * quantity at which a tile's bar is full, and larger quantities are clamped to a full bar.
 */
internal class ItemsSoldPanelBoxContent(
    private val rows: List<ItemSale>,
    private val currency: String,
    private val top: Int,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        with(boxScope) {
            val sp = 6.dp
            // An unbounded height, or one of 400dp or more, is replaced by 190dp so the fit test
            // always has a finite budget.
            val available = if (maxHeight.value.isFinite() && maxHeight < 400.dp) maxHeight else 190.dp
            // Tile sizes from largest to smallest; the first one whose rows fit the available height is used.
            val candidates = listOf(
                Snapshot(190, 64, 13, 14),
                Snapshot(160, 54, 12, 13),
                Snapshot(132, 46, 11, 12),
                Snapshot(108, 40, 10, 11),
                Snapshot(90, 34, 9, 10),
            )
            // Solves n*minW + (n-1)*gap <= width for n; for example, a width of 400 with minW 190
            // gives (400+6)/(190+6) = 2.07, so 2 columns, and a box narrower than one tile still
            // gets 1.
            fun colsFor(minW: Int): Int = (((maxWidth.value + sp.value) / (minW + sp.value)).toInt()).coerceAtLeast(1)
            // If no size fits, the smallest is used and the outer column scrolls to reach the
            // remaining rows.
            val chosen = candidates.firstOrNull { s ->
                val cols = colsFor(s.minW)
                // Ceiling division: 5 items in 2 columns gives 3 rows.
                val r = (rows.size + cols - 1) / cols
                // Each row is charged one gap. With 5 items at width 400, the first size needs
                // 3*(64+6) = 210, which is more than 190, so it is skipped. The second size also
                // gets 2 columns and needs 3*(54+6) = 180, so it is chosen.
                r * (s.h + sp.value) <= available.value
            } ?: candidates.last()
            val cols = colsFor(chosen.minW)
            val gridH = chosen.h.dp
            val nameSp = chosen.nameSp.sp
            val qtySp = chosen.qtySp.sp
            val barH = 3.dp
            val barTrack = borderLight
            val barFill = Color(0xFF1D4ED8)
            val panelBg = Color(0xFFF1F5F9)
            // True only for the 64 and 54 heights; these tiles have room for two-line names and
            // the fill bar.
            val compact = chosen.h >= 54

            // A negative qty counts as 0, and the ratio is kept within [0,1]; qty 15 with top 20
            // gives 0.75 of the track.
            val fillFrac = { qty: Int -> (qty.coerceAtLeast(0).toFloat() / top).coerceIn(0f, 1f) }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(sp),
            ) {
                rows.chunked(cols).forEachIndexed { rowIdx, rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(sp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowItems.forEachIndexed { i, it ->
                            val n = rowIdx * cols + i + 1
                            // Equal weights split the row evenly, and the fixed height matches the
                            // height used in the fit test.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(gridH)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(panelBg)
                                    .border(1.dp, borderLight, RoundedCornerShape(10.dp))
                                    .padding(horizontal = 7.dp, vertical = 4.dp),
                                verticalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text(
                                    text = "$n. ${it.name}",
                                    fontSize = nameSp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = if (compact) 2 else 1,
                                    overflow = TextOverflow.Ellipsis,
                                    lineHeight = nameSp * 1.15f,
                                )
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = "×${it.qty}",
                                        fontSize = qtySp,
                                        fontWeight = FontWeight.ExtraBold,
                                        color = Color(0xFF1D4ED8),
                                        maxLines = 1,
                                    )
                                    Text(
                                        text = formatItemsSoldPanelMoney(currency, it.revenue),
                                        fontSize = qtySp,
                                        color = Color(0xFF475569),
                                        textAlign = TextAlign.End,
                                        maxLines = 1,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                if (compact) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(barH)
                                            .clip(RoundedCornerShape(2.dp))
                                            .background(barTrack),
                                    ) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth(fillFrac(it.qty))
                                                .height(barH)
                                                .background(barFill),
                                        )
                                    }
                                }
                            }
                        }
                        // Pads a short last row with empty weighted slots so its tiles keep the
                        // same width as full rows; 5 items in 2 columns adds one spacer.
                        repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Plain ints later turned into dp (minW, h) and sp (nameSp, qtySp); minW sets the column count, h
 * sets the tile height and the fit test.
 */
private data class Snapshot(val minW: Int, val h: Int, val nameSp: Int, val qtySp: Int)
