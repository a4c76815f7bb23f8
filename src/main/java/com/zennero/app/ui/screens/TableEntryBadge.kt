/*
 * Draws a rounded maroon pill with the typed table number and an Enter hint. It only displays the
 * digits string it is given and handles no key input itself.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

/** Shows the table number typed so far for a jump to that table; Enter opens it. */
@Composable
internal fun TableEntryBadge(digits: String, modifier: Modifier = Modifier) {
    // Modifier order matters here. The shadow comes before the clip so it is not cut off, the clip
    // comes before the background so the fill takes the 14dp corners, and the padding comes last
    // so it sits inside the fill.
    Row(
        modifier = modifier
            .shadow(8.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(primaryMaroon)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The digits are shown exactly as passed in, with no parsing or checking.
        Text("Table $digits", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(10.dp))
        // The hint is drawn at 80% white so it reads as secondary to the number.
        Text("Enter ↵", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
    }
}
