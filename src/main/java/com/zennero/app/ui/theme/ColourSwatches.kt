/*
 * Draws a tappable circle with a label under it for every accent in look.accents. The accent whose
 * id matches look.accent.id gets a thicker border and a check mark. Tapping a swatch passes that
 * accent's id to look.choose, and the selected flag is worked out again from look on each
 * composition.
 */
package com.zennero.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text

/**
 * One swatch per accent palette, for the caller's FlowRow: Column → Box → Text.
 */
@Composable
fun ColourSwatches(look: AppLook) {
    for (element in look.accents) {
        // Selection compares ids rather than objects, so any accent with the current id is drawn
        // as selected.
        val selected = look.accent.id == element.id
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.clickable { look.choose(element.id) }
        ) {
            // Clipping before the background keeps the fill circular. The border is drawn on top:
            // 3dp in textPrimary when selected, 1dp white otherwise.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(element.main)
                    .border(
                        width = if (selected) 3.dp else 1.dp,
                        color = if (selected) textPrimary else Color.White,
                        shape = CircleShape
                    )
            ) {
                if (selected) Text(
                    "\u2713",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
            // The name sits below the circle, centred by the Column's horizontal alignment.
            Text(element.name, fontSize = 10.sp)
        }
    }
}
