/*
 * Draws a payment-mix card for a sales report. The four payment amounts are gathered and zero or
 * negative ones are dropped; then either a placeholder is shown, or a stacked bar with a legend.
 * The bar segments and the legend rows share one filtered list and one total, so segment widths
 * and row percentages come from the same numbers. A flag tied to the report flips after a short
 * delay to start the animations.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.SalesReport
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.textPrimary

import kotlinx.coroutines.delay

import java.util.Locale

/**
 * Holds a report that may be null; every amount read from it falls back to 0.0 when it is null.
 */
internal class InsightCardContent(
    private val report: SalesReport?
) {
    @Composable
    fun ColumnScope.InsightCard() {
        val gross = report?.grossSales ?: 0.0
        val mix = listOf(
            Triple(
                "Cash",
                report?.cashSales ?: 0.0,
                Color(0xFF059669)
            ),
            Triple(
                "Card",
                report?.cardSales ?: 0.0,
                Color(0xFF2563EB)
            ),
            Triple(
                "Online",
                report?.onlineSales ?: 0.0,
                Color(0xFFD97706)
            ),
            Triple(
                "Credit",
                report?.dueSales ?: 0.0,
                Color(0xFFDC2626)
            )
        ).filter { it.second > 0 }
        // Gross and the filtered list are checked separately, so a report with positive gross but
        // no positive payment amounts still shows the placeholder. In the else branch, total is
        // always above zero because every kept value is.
        if (gross <= 0 || mix.isEmpty()) {
            PlaceholderBars(Color(0xFF3B82F6), 1)
        } else {
            // Keyed on report, so a new report resets the flag to false and restarts the effect
            // below, which replays the grow-in.
            val entered = remember(report) { mutableStateOf(false) }
            LaunchedEffect(report) {
                delay(120)
                entered.value = true
            }
            val total = mix.sumOf { it.second }
            // Stacked bar: each segment grows to its share of the total.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Color(0xFFE5E7EB))
            ) {
                // Each segment animates from near zero to its share over 900 ms, starting index ×
                // 120 ms later, so segments grow in turn. With cash 30 and card 10, total is 40:
                // cash targets 0.75, and card targets 0.25 starting 120 ms after cash.
                mix.forEachIndexed { index, (label, value, color) ->
                    val animated by animateFloatAsState(
                        targetValue = if (entered.value) (value / total).toFloat() else 0.0001f,
                        animationSpec = tween(
                            900,
                            index * 120,
                            FastOutSlowInEasing
                        ),
                        label = "mix"
                    )
                    // Row weights must be positive, so the animated value is floored at 0.0001,
                    // matching the pre-entry target.
                    Box(
                        Modifier
                            .weight(animated.coerceAtLeast(0.0001f))
                            .fillMaxHeight()
                            .background(color)
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            mix.forEach { (label, value, color) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(10.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(color))
                    Spacer(Modifier.width(8.dp))
                    Text(label, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Locale.ENGLISH keeps a dot separator and ASCII digits on any device locale;
                    // amounts show three decimals and percentages round to whole numbers, so 30 of
                    // 40 shows as 75%.
                    Text("OMR ${"%.3f".format(Locale.ENGLISH, value)}", color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Text("${"%.0f".format(Locale.ENGLISH, value * 100.0 / total)}%", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
    }
}
