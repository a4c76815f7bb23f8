/*
 * Breaks a sales report down by payment mode into fixed-width cards in a flow row. Cash, card and
 * online cards always appear. Each card shows the formatted amount for its mode and a percentage
 * from the report's share of that same amount. A null report makes every amount and percentage
 * fall back to 0.0 before formatting, so the cards still render. Each mode has its own pair of
 * progress and background colours.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.SalesReport

private class PaymentModesContent(
    private val report: SalesReport?
) {
    /**
     * Cards are emitted in a fixed order, so the row wraps them as cash, card, online and then
     * due.
     */
    @Composable
    fun FlowRowScope.Content() {
        // The share call runs inside let on the same report it reads, so with a null report it is
        // skipped and 0.0 is formatted instead.
        PaymentModeBreakdownCard(
            title = "Cash Payments",
            amount = formatOmr(report?.cashSales ?: 0.0),
            percentage = formatPercent(report?.let { it.share(it.cashSales) } ?: 0.0),
            icon = Icons.Default.Money,
            progressColor = Color(0xFF047857),
            bgColor = Color(0xFFD1FAE5),
            modifier = Modifier.width(250.dp)
        )
        PaymentModeBreakdownCard(
            title = "Card Transactions",
            amount = formatOmr(report?.cardSales ?: 0.0),
            percentage = formatPercent(report?.let { it.share(it.cardSales) } ?: 0.0),
            icon = Icons.Default.CreditCard,
            progressColor = Color(0xFF1D4ED8),
            bgColor = Color(0xFFDBEAFE),
            modifier = Modifier.width(250.dp)
        )
        PaymentModeBreakdownCard(
            title = "Online Payments",
            amount = formatOmr(report?.onlineSales ?: 0.0),
            percentage = formatPercent(report?.let { it.share(it.onlineSales) } ?: 0.0),
            icon = Icons.Default.Payment,
            progressColor = Color(0xFFA16207),
            bgColor = Color(0xFFFEF9C3),
            modifier = Modifier.width(250.dp)
        )
        // Credit card is only shown when there are outstanding customer dues
        if ((report?.dueSales ?: 0.0) > 0.0) {
            // A zero or negative due total hides this card, so the row holds three or four cards
            // depending on the report.
            PaymentModeBreakdownCard(
                title = "Customer Due (Credit)",
                amount = formatOmr(report?.dueSales ?: 0.0),
                percentage = formatPercent(report?.let { it.share(it.dueSales) } ?: 0.0),
                icon = Icons.Default.Person,
                progressColor = Color(0xFFB91C1C),
                bgColor = Color(0xFFFEE2E2),
                modifier = Modifier.width(250.dp)
            )
        }
    }
}
