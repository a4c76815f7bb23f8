/*
 * Fills a flow row with four equally weighted metric cards for a sales report: gross sales,
 * average ticket, top seller and VAT collected. A null report still draws every card, with zero
 * amounts and counts and a dash for the item.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zennero.app.data.SalesReport
import com.zennero.app.model.Localization

// omr formats a money amount the same way as the rest of the reports screen
@Composable
internal fun FlowRowScope.ReportsScreenViewMetrics(
    currentLanguage: String,
    report: SalesReport?,
    omr: (Double) -> String,
) {
    // Both counts in the subtitle fall back to 0 separately, so a null report reads "0 paid orders
    // • 0 pending".
    ReportMetricCard(
        Localization.get("Gross Sales", currentLanguage),
        omr(report?.grossSales ?: 0.0),
        "${report?.orderCount ?: 0} paid orders • ${report?.pendingCount ?: 0} pending",
        Modifier.weight(1f)
    )
    ReportMetricCard(
        Localization.get("Average Ticket Size", currentLanguage),
        omr(report?.averageTicket ?: 0.0),
        "Dine-in & Takeaway average",
        Modifier.weight(1f)
    )
    // The first entry of itemSales is taken as the top seller with no sorting here; an empty or
    // null list gives the dash and "No sales yet".
    val topSeller = report?.itemSales?.firstOrNull()
    ReportMetricCard(
        Localization.get("Top Seller Item", currentLanguage),
        topSeller?.let { Localization.getItemName(it.name, currentLanguage) } ?: "—",
        topSeller?.let { "${it.quantity} sold" } ?: "No sales yet",
        Modifier.weight(1f)
    )
    // Unlike the first three cards, this title and subtitle are passed as fixed text without
    // Localization.
    ReportMetricCard(
        "VAT Collected",
        omr(report?.taxCollected ?: 0.0),
        "Net sales ${omr(report?.netSales ?: 0.0)}",
        Modifier.weight(1f)
    )
}
