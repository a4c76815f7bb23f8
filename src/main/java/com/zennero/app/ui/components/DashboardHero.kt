/*
 * Shows today's figures for the signed-in staff member in a maroon card. Each composition
 * recomputes the figures from the order list and the tables it is given, and HeroFigure draws each
 * label and value pair.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.theme.primaryMaroonDark
import java.util.Locale

/**
 * Greeting strip above the menu: the staff member's name and role, and today's figures — sales
 * (only with canSeeSales), orders, and open tables of myTables.
 */
@Composable
fun DashboardHero(
    activeStaffName: String,
    activeStaffRole: String,
    lang: String,
    currencySymbol: String,
    ordersList: List<OrderRecord>,
    myTables: List<RestaurantTable>,
    canSeeSales: Boolean
) {
    val dayStart = BusinessDay.startOfToday()
    // Only orders created since the business day began and not cancelled count. Paid and unpaid
    // orders both add to the order count.
    val today = ordersList.filter { it.createdAt >= dayStart && !it.isCancelled }
    // totalAmount is text, so everything but digits and '.' is stripped before parsing: "OMR
    // 12.500" becomes 12.5. A string that still fails to parse, such as "1.2.3" or an empty one,
    // adds 0.0. Open tables counts OCCUPIED tables in myTables, not orders.
    val stats = TodayStats(
        sales = today.filter { it.isPaid }
            .sumOf { o -> o.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0 },
        orders = today.size,
        openOrders = myTables.count { it.status == TableStatus.OCCUPIED }
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(primaryMaroonDark)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(
            Localization.get("Hello", lang) + ", " + activeStaffName,
            color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1
        )
        Text(activeStaffRole, color = Color.Yellow, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Staff without sales rights see only the order and table counts.
            if (canSeeSales) {
                // Three decimals with Locale.ENGLISH, so a total of 4.25 with symbol "OMR" reads
                // "OMR 4.250".
                HeroFigure(Localization.get("Today's Sales", lang), "$currencySymbol ${String.format(Locale.ENGLISH, "%.3f", stats.sales)}")
            }
            HeroFigure(Localization.get("Orders", lang), stats.orders.toString())
            HeroFigure(Localization.get("Open Tables", lang), stats.openOrders.toString())
        }
    }
}

/**
 * Draws a dimmed label above a bold value, in white on the maroon card.
 */
@Composable
private fun HeroFigure(label: String, value: String) {
    Column {
        Text(label, color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp)
        Text(value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
