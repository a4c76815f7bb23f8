/*
 * Renders the daily sales report as a wrapping row of insight cards: best sellers, an optional
 * slow-seller card, and a payment-method card. ReportInsights derives each card's ranked entries
 * from the report and wraps them in InsightCard. It emits one BarRow per entry, with a share from
 * 0 to 1 and a delay that grows by 80 ms per rank. PlaceholderBars stands in when a card has no
 * data. Cards share no state, and each BarRow owns its own start flag and fill animation.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.SalesReport
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.textPrimary

/**
 * Business insight cards for the daily sales report:
 *  - Best sellers (top items by quantity, animated bar graph)
 *  - Slow sellers (items with lowest sales, only when there are more than six items)
 *  - Where the money came from (payment breakdown)
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportInsights(report: SalesReport?, language: String) {
    // A null report gives an empty list, so the best-seller card shows placeholders and the
    // slow-seller card is left out.
    val items = report?.itemSales ?: emptyList()
    val bestSellers = items.sortedByDescending { it.quantity }.take(6)
    // Slow sellers need more than six items, but the two lists can still overlap: with seven
    // items, six best plus four slowest means three items appear in both.
    val slowSellers = if (items.size > 6) {
        items.sortedBy { it.quantity }.take(4)
    } else emptyList()

    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        InsightCard("🔥  Best sellers", Color(0xFF15803D), Modifier.width(400.dp)) {
            BestSeller(bestSellers, language)
        }
        if (slowSellers.isNotEmpty()) {
            InsightCard("🐢  Selling slowly", Color(0xFFC2410C), Modifier.width(400.dp)) {
                SlowMovers(report, slowSellers, language)
            }
        }
        InsightCard("💳  Where the money came from", Color(0xFF1D4ED8), Modifier.width(400.dp)) {
            with(InsightCardContent(report)) { InsightCard() }
        }
    }
}

@Composable
private fun InsightCard(title: String, color: Color, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp),
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(cardSurface).border(1.dp, borderLight, RoundedCornerShape(14.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.width(4.dp).height(18.dp).clip(RoundedCornerShape(2.dp)).background(color))
            Spacer(Modifier.width(8.dp))
            Text(title, color = textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
        }
        // Content runs in this Column's scope, so the 7 dp spacing applies between the title row
        // and each bar.
        content()
    }
}

/** Animated horizontal bar row — the bar grows to [share] of the full width after [delayMs]. */
@Composable
internal fun BarRow(rank: Int, label: String, sub: String, share: Float, color: Color, delayMs: Int) {
    // Starting false makes the first target 0, so a bar grows from empty; the keys reset the flag
    // whenever label or share changes.
    var started by remember(label, share) { mutableStateOf(false) }
    // The effect runs after composition, so flipping the flag moves the target to share and starts
    // the tween.
    LaunchedEffect(share, label) { started = true }
    val target = if (started) share else 0f
    val fill by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(800, delayMs, FastOutSlowInEasing),
        label = "bar"
    )
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(20.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center) {
                Text(rank.toString(), color = color, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.width(8.dp))
            Text(label, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The " sold" suffix is added to every sub value, including payment counts.
            Text("${sub} sold", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(3.dp))
        Box(modifier = Modifier.fillMaxWidth()
            .height(9.dp).clip(RoundedCornerShape(5.dp))
            .background(color.copy(alpha = 0.10f))) {
            // fillMaxWidth expects a fraction, and the clamp keeps the animated value within 0 to
            // 1.
            Box(modifier = Modifier
                .fillMaxWidth(fill.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(5.dp))
                .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.65f), color))))
        }
    }
}

/** Placeholder animated bars — pulsing tinted bars when there's no data yet. */
@Composable
internal fun PlaceholderBars(color: Color, rows: Int = 4) {
    val infinite = rememberInfiniteTransition(label = "pulse")
    // Alpha swings between 0.35 and 1, taking 1100 ms each way, and reverses forever while the
    // placeholders are shown.
    val pulse by infinite.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "pulseA")
    repeat(rows) { i ->
        val width = when (i) { 0 -> 0.9f; 1 -> 0.7f; 2 -> 0.5f; else -> 0.35f }.let { if (i < 4) it else 0.3f }
        Box(modifier = Modifier
            .fillMaxWidth(fraction = width)
            .height(11.dp)
            .alpha(pulse)
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.22f)))
    }
    // The hint sits under the bars inside the calling card's Column.
    Text("No sales yet — bars appear here as orders are paid", color = Color.Gray, fontSize = 11.sp)
}
