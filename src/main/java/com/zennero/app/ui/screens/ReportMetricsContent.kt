/*
 * Lays out three fixed-width summary cards for a sales report: gross sales, average ticket and the
 * top-selling item. Both the report and the top item may be null, and the cards then show zero
 * amounts or a dash instead of failing. Card titles are localized for the current language.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.ItemSale
import com.zennero.app.data.SalesReport
import com.zennero.app.model.Localization

private class ReportMetricsContent(
    private val currentLanguage: String,
    private val report: SalesReport?,
    private val top: ItemSale?
) {
    @Composable
    fun FlowRowScope.Content() {
        // Each count defaults to 0 separately, so a null report reads "0 paid orders • 0 pending".
        ReportMetricCard(
            title = Localization.get("Gross Sales", currentLanguage),
            value = formatOmr(report?.grossSales ?: 0.0),
            subtitle = "${report?.orderCount ?: 0} paid orders • ${report?.pendingCount ?: 0} pending",
            modifier = Modifier.width(250.dp),
            tint = Color(0xFF1D4ED8),
            icon = "💰"
        )
        // Unlike the title, this subtitle is fixed text and is not passed through Localization.
        ReportMetricCard(
            title = Localization.get("Average Ticket Size", currentLanguage),
            value = formatOmr(report?.averageTicket ?: 0.0),
            subtitle = "Dine-in & Takeaway average",
            modifier = Modifier.width(250.dp),
            tint = Color(0xFF7C3AED),
            icon = "🧾"
        )
        // The item name goes through getItemName rather than get. With no top item the value is a
        // dash and the subtitle says "No sales yet"; otherwise a quantity of 5 gives "5 sold".
        ReportMetricCard(
            title = Localization.get("Top Seller Item", currentLanguage),
            value = top?.let { Localization.getItemName(it.name, currentLanguage) } ?: "—",
            subtitle = if (top == null) "No sales yet" else "${top.quantity} sold",
            modifier = Modifier.width(250.dp),
            tint = Color(0xFFEA580C),
            icon = "⭐"
        )
    }
}
