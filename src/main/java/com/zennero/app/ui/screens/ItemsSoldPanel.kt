/*
 * The items-sold panel of the reports screen: every item sold in the paid orders it is given,
 * most sold first (revenue breaks ties), with a search field over the names. The rows are drawn
 * as tiles by ItemsSoldPanelBoxContent, each bar measured against the best seller.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.textSecondary
import java.util.Locale

@Composable
internal fun ItemsSoldPanel(
    filteredOrders: List<OrderRecord>,
    currencySymbol: String,
    localItemName: (String) -> String,
    modifier: Modifier,
) {
    val query = remember { mutableStateOf("") }
    val all = filteredOrders.filter { it.isPaid }.flatMap { it.itemsList }.groupBy { it.name }
        .map { (name, lines) -> ItemSale(localItemName(name), lines.sumOf { it.quantity }, lines.sumOf { it.totalPrice }) }
        .sortedWith(ItemSalesThenRevenueComparator(ItemSalesQtyComparator()))
    val q = query.value.trim()
    val rows = if (q.isEmpty()) all else all.filter { it.name.contains(q, ignoreCase = true) }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(cardSurface)
            .border(1.dp, borderLight, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("🧾 Items sold", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text("${all.sumOf { it.qty }} sold", color = textSecondary, fontSize = 13.sp)
            ItemsSoldSearchField(query)(Modifier.width(200.dp))
        }
        if (rows.isEmpty()) {
            Text("No items sold", color = textSecondary, fontSize = 13.sp)
        } else {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                ItemsSoldPanelBoxContent(rows, currencySymbol, (all.maxOfOrNull { it.qty } ?: 1).coerceAtLeast(1))(this)
            }
        }
    }
}

/** The menu's Arabic name in Arabic when it has one, else the item's name for [lang]. */
internal fun localItemName(lang: String, namesAr: Map<String, String>, name: String): String =
    namesAr[name]?.takeIf { lang == "Arabic" && it.isNotBlank() } ?: Localization.getItemName(name, lang)

internal fun formatItemsSoldPanelMoney(currency: String, amount: Double): String =
    currency + " " + String.format(Locale.ENGLISH, "%.3f", amount)
