/*
 * Renders a padded section showing how a sales report's takings split across payment methods,
 * under a heading naming the selected range. Cash, card and online cards always appear, while a
 * customer credit card appears only when dueSales is above zero. Each card shows the method's
 * amount through omr and its share from SalesReport.share through pct. The cards wrap one per row
 * on phones and up to three per row otherwise, with the device class read from LocalScreenInfo.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.SalesReport
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight

// omr formats a money amount, pct formats a share as a percentage
@Composable
internal fun ColumnScope.ReportsScreenViewPaymentSummary(
    range: Triple<Long, Long, String>?,
    report: SalesReport?,
    omr: (Double) -> String,
    pct: (Double) -> String,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Only the third element of range, its label, is used; a null range leaves empty
        // parentheses in the heading.
        Text("Payment Method Summary (${range?.third ?: ""})", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(color = borderLight)
        // Reading the composition local here means a change to it recomposes this section with the
        // new row limit.
        val screenInfo = LocalScreenInfo.current
        // With three per row, a shown due card wraps onto a second row alone and, weighted 1f,
        // stretches across the full width.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            maxItemsInEachRow = if (screenInfo.isPhone) 1 else 3
        ) {
            // The argument is evaluated only after the safe call finds report non-null, so
            // report.cashSales is smart-cast and needs no ?.; a null report gives 0.0 for both
            // amount and percentage.
            PaymentModeBreakdownCard(
                title = "Cash Payments",
                amount = omr(report?.cashSales ?: 0.0),
                percent = pct(report?.share(report.cashSales) ?: 0.0),
                icon = Icons.Default.Money,
                color = Color(0xFF047857),
                bgColor = Color(0xFFD1FAE5),
                modifier = Modifier.weight(1f)
            )
            PaymentModeBreakdownCard(
                title = "Card Transactions",
                amount = omr(report?.cardSales ?: 0.0),
                percent = pct(report?.share(report.cardSales) ?: 0.0),
                icon = Icons.Default.CreditCard,
                color = Color(0xFF1D4ED8),
                bgColor = Color(0xFFDBEAFE),
                modifier = Modifier.weight(1f)
            )
            PaymentModeBreakdownCard(
                title = "Online Payments",
                amount = omr(report?.onlineSales ?: 0.0),
                percent = pct(report?.share(report.onlineSales) ?: 0.0),
                icon = Icons.Default.Payment,
                color = Color(0xFFA16207),
                bgColor = Color(0xFFFEF9C3),
                modifier = Modifier.weight(1f)
            )
            // A null report, or dueSales of zero or below, skips this card and leaves exactly
            // three cards in the row.
            if ((report?.dueSales ?: 0.0) > 0) {
                PaymentModeBreakdownCard(
                    title = "Customer Due (Credit)",
                    amount = omr(report?.dueSales ?: 0.0),
                    percent = pct(report?.share(report.dueSales) ?: 0.0),
                    icon = Icons.Default.Person,
                    color = Color(0xFFB91C1C),
                    bgColor = Color(0xFFFEE2E2),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
