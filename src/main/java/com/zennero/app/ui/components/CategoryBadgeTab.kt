/*
 * Draws one category tab as a rounded pill with an icon and a single-line label, styled by whether
 * it is selected. The color comes from a shared palette picked by the tab's position, and tapping
 * calls the caller's handler. Selected tabs get a colored shadow, a solid gradient fill and white
 * content, while unselected tabs get a faint tint and a border.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Category
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.TextPrimary

@Composable
internal fun CategoryBadgeTab(
    category: Category,
    index: Int,
    selected: Boolean,
    language: String,
    onClick: () -> Unit
) {
    // The modulo wraps the index so the palette repeats; with five colors, index 7 uses color 2.
    val baseColor = CategoryTabColors[index % CategoryTabColors.size]
    val icon = getCategoryIcon(category.iconName)
    // The stored Arabic name is used only when it has non-blank text; otherwise the label comes
    // from the localization lookup.
    val label = if (language == "Arabic" && category.nameAr.isNotBlank()) category.nameAr else Localization.getCategoryName(category.name, language)
    // The shadow, clip and border all use this one shape, so their outlines line up.
    val badgeShape = RoundedCornerShape(16.dp)

    // The shadow comes before the clip so it is drawn outside the pill, and the clickable comes
    // before the padding so the padded area also takes taps.
    Row(
        modifier = Modifier
            // Tabs are pointer-only; keep them out of keyboard focus traversal
            .focusProperties { canFocus = false }
            .then(
                if (selected) Modifier.shadow(
                    elevation = 12.dp,
                    shape = badgeShape,
                    ambientColor = baseColor,
                    spotColor = baseColor
                )
                else Modifier
            )
            .clip(badgeShape)
            .background(
                brush = if (selected) {
                    // The selected fill fades from full color to 78% alpha, left to right.
                    Brush.horizontalGradient(
                        colors = listOf(baseColor, baseColor.copy(alpha = 0.78f))
                    )
                } else {
                    // Both stops are equal, so the result is a flat 14% tint.
                    Brush.horizontalGradient(
                        colors = listOf(
                            baseColor.copy(alpha = 0.14f),
                            baseColor.copy(alpha = 0.14f)
                        )
                    )
                }
            )
            .border(
                width = if (selected) 0.dp else 1.5.dp,
                color = baseColor.copy(alpha = 0.55f),
                shape = badgeShape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label doubles as the content description, so screen readers announce the category
        // name.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = if (selected) Color.White else baseColor
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = if (selected) Color.White else TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
