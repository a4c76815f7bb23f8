/*
 * Draws a horizontal bar of navigation pills, one per entry of tabs, and highlights the entry
 * equal to activeTab. The bar keeps no selection state: taps are only reported through
 * onTabSelect, so the highlight moves only when the caller passes a new activeTab. Each pill
 * combines an icon from getNavTabIcon, a label from Localization for the given language and, on
 * the ORDERS tab, a count badge. Padding and label visibility adapt to the screen flags read from
 * LocalScreenInfo.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Settings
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

import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary

/**
 * The tabs list defaults to every NavTab entry in declaration order and sets the display order. If
 * activeTab is not in the list, no pill is highlighted.
 */
@Composable
fun BottomNavBar(
    activeTab: NavTab,
    onTabSelect: (NavTab) -> Unit,
    modifier: Modifier = Modifier,
    badgeCount: Int = 2,
    language: String = "English",
    tabs: List<NavTab> = NavTab.entries
) {
    // Reading the composition local subscribes this composable to it, so a change in the provided
    // screen info recomposes the bar with new padding and label rules.
    val sc = LocalScreenInfo.current
    val navTabs = tabs

    // The fixed 55dp height minus 6dp vertical padding on each side leaves 43dp for the pills. A
    // pill needs 8dp + 18dp icon + 8dp = 34dp, so it fits. SpaceAround puts equal space on both
    // sides of each pill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(cardSurface)
            .border(1.dp, borderLight)
            .padding(
                horizontal = if (sc.isNarrow) 6.dp else 24.dp, vertical = 6.dp
            ),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        navTabs.forEach { tab ->
            val selected = tab == activeTab
            val icon = getNavTabIcon(tab)
            val label = Localization.getNavTabLabel(tab, language)
            // Labels are hidden on very narrow screens, and on narrow screens only the selected tab shows one
            val showLabel = !sc.isVeryNarrow && (!sc.isNarrow || selected)
            // Clip comes before background and clickable, so the fill and the touch ripple follow
            // the 20dp rounded shape. Padding comes after clickable, so the padded area is part of
            // the touch target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(if (selected) primaryMaroon else Color.Transparent)
                    .clickable { onTabSelect(tab) }
                    .padding(
                        horizontal = if (sc.isNarrow) 10.dp else 16.dp,
                        vertical = 8.dp
                    ),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label is also the content description, so accessibility services still
                    // get the tab name when the visible label is hidden.
                    Icon(
                        imageVector = icon,
                        contentDescription = label,
                        modifier = Modifier.size(18.dp),
                        tint = if (selected) Color.White else textSecondary
                    )
                    // The spacer is added only together with the label, so icon-only pills have no
                    // trailing gap.
                    if (showLabel) { Spacer(modifier = Modifier.width(8.dp)); Text(
                            text = label,
                            color = if (selected) Color.White else textSecondary,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1
                        ) }
                    // The badge appears only on ORDERS and only for a positive count; zero or a
                    // negative value hides it. Its fill and text colours change with selection.
                    if (tab == NavTab.ORDERS && badgeCount > 0) { Spacer(modifier = Modifier.width(6.dp)); Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(if (selected) Color(0xFFFEF9C3) else Color(0xFFEAB308))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.Center
                        ) { Text(
                                text = badgeCount.toString(),
                                color = if (selected) Color(0xFF854D0E) else Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            ) } }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a NavTab entry fails to compile until that entry is given
 * an icon here.
 */
private fun getNavTabIcon(tab: NavTab): ImageVector {
    return when (tab) {
        NavTab.DASHBOARD -> Icons.Default.GridView
        NavTab.ORDERS    -> Icons.AutoMirrored.Filled.ReceiptLong
        NavTab.REPORTS   -> Icons.Default.BarChart
        NavTab.INVENTORY -> Icons.Default.Inventory2
        NavTab.OFFERS    -> Icons.Default.LocalOffer
        NavTab.SETTINGS  -> Icons.Default.Settings
    }
}
