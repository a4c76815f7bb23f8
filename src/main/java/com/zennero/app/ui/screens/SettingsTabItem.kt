/*
 * Draws one pill-shaped chip in a row of settings category tabs, filled maroon with white content
 * when its tab is the active one and outlined on the card surface otherwise. The chip reads
 * activeTab.value during composition, so a change of selection recomposes it with the new
 * highlight. A tap runs the click handler built by AuxiliaryScreensSelectTabAction from that tab
 * and the activeTab holder. The handler is remembered with the tab as its key, so it is rebuilt
 * only when the chip's tab changes. The label is resolved through Localization in the current
 * language taken from uiState.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState

/**
 * Holds the tab list plus the selection and UI state holders the item content needs, so that each
 * index can be rendered without passing them in again.
 */
internal class SettingsTabItem(
    private val items: List<SettingsCategoryTab>,
    private val activeTab: MutableState<SettingsCategoryTab>,
    private val uiState: State<PosUiState>,
) {
/**
 * Invoked by the lazy list for each index, which must lie within items, or the list lookup throws.
 */
@Composable
operator fun LazyItemScope.invoke(index: Int) {
                    val tab = items[index]
                    // Compared by equality, so exactly the active tab's chip is highlighted.
                    val active = tab == activeTab.value
                    
                    // Pill-shaped tab chip; highlighted when it is the selected category
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (active) PrimaryMaroon else CardSurface)
                            .border(1.dp, if (active) PrimaryMaroon else BorderLight, RoundedCornerShape(50))
                            .clickable(
                                onClick = remember(tab) { AuxiliaryScreensSelectTabAction(tab, activeTab) },
                            )
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The icon has no content description because the label next to it names
                        // the tab.
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = if (active) Color.White else TextSecondary
                        )
                        // Fixed 6 dp gap between the 15 dp icon and the label.
                        Spacer(Modifier.width(6.dp))
                        // Reading uiState.value here makes the chip recompose when the language
                        // changes. maxLines = 1 keeps every chip one line high.
                        Text(
                            Localization.get(tab.label, uiState.value.currentLanguage),
                            color = if (active) Color.White else TextPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
}
