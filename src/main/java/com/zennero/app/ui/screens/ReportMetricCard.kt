/*
 * One figure of the sales overview: a small title, the value in large bold text and a grey
 * subtitle, on a bordered card.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary

/**
 * The caller's modifier starts the chain, so any size or weight it sets applies outside the clip,
 * background, border and padding added here.
 */
@Composable
internal fun ReportMetricCard(title: String, value: String, subtitle: String, modifier: Modifier) {
    // Clip and border share the same 14 dp rounded shape, so the background never shows past the
    // outline. Padding comes last, so the 16 dp inset sits inside the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(cardSurface)
            .border(1.dp, borderLight, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Only the value is capped at one line, so a long figure ends in an ellipsis instead of
        // wrapping. The title and subtitle have no cap and may wrap.
        Text(value, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = textSecondary, fontSize = 12.sp)
    }
}
