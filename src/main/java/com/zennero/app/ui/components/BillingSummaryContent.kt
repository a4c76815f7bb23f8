/*
 * Renders the bill totals inside a column: subtotal and VAT rows through SummaryRow, an optional
 * green discount line, a divider, then the grand total. Every amount arrives already computed from
 * the caller. This composable only formats the amounts as OMR with three decimals and looks up
 * label text through Localization.get with the current language. The grand total uses a smaller
 * type size when the caller asks for a compact layout or the screen reports it is narrow.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import java.util.Locale

@Composable
internal fun ColumnScope.BillingSummaryContent(
    currentLanguage: String,
    subtotal: Double,
    taxAmount: Double,
    discountAmount: Double,
    grandTotal: Double,
    compact: Boolean,
    screen: ScreenInfo
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SummaryRow(Localization.get("Subtotal", currentLanguage), subtotal)
        SummaryRow(Localization.get("VAT (5%)", currentLanguage), taxAmount)
        
        // The discount row appears only for a positive amount, so zero or a negative value hides
        // it and no minus line is shown.
        if (discountAmount > 0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = "Discount", fontSize = 12.sp, color = Color(0xFF047857), fontWeight = FontWeight.Bold)
                // Locale.ENGLISH keeps the dot separator and Latin digits whatever the device
                // locale is, and %.3f gives three decimals, so 0.25 shows as "- OMR 0.250".
                Text(text = "- OMR ${String.format(Locale.ENGLISH, "%.3f", discountAmount)}", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF047857))
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = borderLight
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = Localization.get("Grand Total:", currentLanguage),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            Text(
                text = "OMR ${String.format(Locale.ENGLISH, "%.3f", grandTotal)}",
                style = if (compact || screen.isNarrow) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.ExtraBold,
                color = primaryMaroon
            )
        }
    }
}
