/*
 * One payment mode of the report: its icon on a tinted circle, the title, the amount and the
 * share of gross sales, coloured in the mode's colour on the mode's light background.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.textSecondary

@Composable
internal fun PaymentModeBreakdownCard(
    title: String,
    amount: String,
    percent: String,
    icon: ImageVector,
    color: Color,
    bgColor: Color,
    modifier: Modifier
) {
    Row(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(bgColor).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = color)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(amount, color = color, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text(percent, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
