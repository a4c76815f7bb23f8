/*
 * Renders four summary cards side by side in a flow row: the total number of menu items, how many
 * are vegetarian, how many are chef specials, and the number of categories. Every count is
 * recomputed from the lists passed in, so the cards follow whatever lists the caller supplies.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.InventoryStatsContent(
    menuItems: List<MenuItem>,
    categories: List<Category>
) {
    // Each card has a weight of 1f, so cards on the same row share the leftover width equally.
    OrderStatCard(
        title = "Total Food Items",
        value = menuItems.size.toString(),
        color = Color(0xFF334155),
        bgColor = borderLight,
        modifier = Modifier.weight(1f)
    )
    OrderStatCard(
        title = "Vegetarian",
        value = menuItems.count { it.isVeg }.toString(),
        color = Color(0xFF15803D),
        bgColor = Color(0xFFDCFCE7),
        modifier = Modifier.weight(1f)
    )
    OrderStatCard(
        title = "Chef Special",
        value = menuItems.count { it.isChefSpecial }.toString(),
        color = primaryMaroon,
        bgColor = primaryMaroon.copy(alpha = 0.1f),
        modifier = Modifier.weight(1f)
    )
    OrderStatCard(
        title = "Categories",
        value = categories.size.toString(),
        color = Color(0xFFA16207),
        bgColor = Color(0xFFFEF3C7),
        modifier = Modifier.weight(1f)
    )
}

/** One stat card: the title over the value, in [color] on [bgColor]. */
@Composable
private fun OrderStatCard(title: String, value: String, color: Color, bgColor: Color, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = bgColor)
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(title, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text(value, color = color, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
