/*
 * Draws each shown menu item as a tappable card in a flow row, and toggles the item's id in the
 * shared picked list when tapped. The cards read the picked state from that snapshot list, so a
 * tap recomposes them. That state sets the tint, the border width and colour, and the filled check
 * circle. Each price gets the cur prefix and three decimals. Items that have an entry in
 * activeById also show a red chip with that discount's percent.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.ItemDiscount
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon

import java.util.Locale

/**
 * picked is mutable state held outside this class and holds item ids as strings. activeById is
 * keyed by the same ids, so a lookup by item.id finds that item's discount.
 */
private class ItemDiscountFlowContent(
    private val shown: List<MenuItem>,
    private val picked: SnapshotStateList<String>,
    private val activeById: Map<String, ItemDiscount>,
    private val cur: String
) {
    @Composable
    fun FlowRowScope.invoke() {
        for (item in shown) {
            // The click lambda uses this captured value to choose between remove and add. Because
            // add runs only when the id is absent, one tap does not insert the same id twice.
            val isPicked = item.id in picked
            // This is null when the item has no entry, and then no discount chip is drawn.
            val live = activeById[item.id]
            Row(
                Modifier
                    .width(236.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isPicked) PrimaryMaroon.copy(alpha = 0.08f) else Color.White)
                    .border(
                        if (isPicked) 2.dp else 1.dp,
                        if (isPicked) PrimaryMaroon else BorderLight,
                        RoundedCornerShape(12.dp)
                    )
                    .clickable { if (isPicked) picked.remove(item.id) else picked.add(item.id) }
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(22.dp)
                        .background(
                            if (isPicked) PrimaryMaroon else Color.White,
                            CircleShape
                        )
                        .border(
                            1.5.dp,
                            if (isPicked) PrimaryMaroon else Color(0xFFCBD5E1),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (isPicked) Text(
                        "✓",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // The weight lets the name and price fill the width left between the 22dp circle
                // and the chip. Long names then wrap to at most two lines instead of pushing the
                // chip out of the 236dp card.
                Column(Modifier.weight(1f)) {
                    Text(
                        item.name,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2
                    )
                    Text(
                        "$cur ${"%.3f".format(Locale.ENGLISH, item.price)}",
                        color = GreenDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The leading minus marks the percent as a reduction. Its number comes from
                // pctText, the same formatter the apply label uses.
                if (live != null) Chip(
                    "-${pctText(live.percent)}%",
                    Color(0xFFFEE2E2),
                    Color(0xFFB91C1C)
                )
            }
        }
    }
}

/** The item cards of the item-discount panel: tap to pick, with each item's live discount. */
@Composable
internal fun FlowRowScope.ActiveDiscountList(
    shown: List<MenuItem>,
    picked: SnapshotStateList<String>,
    activeById: Map<String, ItemDiscount>,
    cur: String,
) = with(ItemDiscountFlowContent(shown, picked, activeById, cur)) { invoke() }
