/*
 * Renders one pill-shaped settings category chip in a lazy list, taking its tab from items by
 * index and comparing it with the active tab obtained from activeTabDelegate through
 * settingsScreenViewLambda609. Selected chips get a maroon fill and border with white icon and
 * text, while others use the card surface, a light border and the theme text colours. Clicking
 * stores the chip's tab in activeTabDelegate, the same state the selection test is computed from.
 * The label is localized with the currentLanguage of the value settingsScreenViewLambda606 returns
 * for uiStateDelegate.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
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
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary

/** One settings category chip; clicking it makes its category the active tab. */
internal class SettingsTabItemCopy(
    private val items: List<SettingsCategoryTab>,
    private val activeTabDelegate: MutableState<SettingsCategoryTab>,
    private val uiStateDelegate: State<Any?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within the bounds of items, or the lookup throws
        // IndexOutOfBoundsException.
        val tab = items[index]
        // Uses the tab's equals, so every entry equal to the active tab is drawn as selected.
        val selected = (tab == settingsScreenViewLambda609(activeTabDelegate))
        // RoundedCornerShape(50) gives 50 percent corners, which makes a pill. Clipping comes
        // before the background so the fill follows that shape, and padding comes after clickable
        // so the whole padded pill is the touch target. The click lambda is remembered per tab.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (selected) primaryMaroon else cardSurface)
                .border(1.dp, if (selected) primaryMaroon else borderLight, RoundedCornerShape(50))
                .clickable(onClick = remember(tab) { { activeTabDelegate.value = tab } })
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A null contentDescription leaves the icon out of accessibility output, so the text
            // label alone names the chip.
            Icon(
                tab.icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (selected) Color.White else textSecondary
            )
            Spacer(modifier = Modifier.width(6.dp))
            // Limiting the label to one line keeps every chip the same height in the row.
            Text(
                Localization.get(tab.label, settingsScreenViewLambda606(uiStateDelegate).currentLanguage),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = if (selected) Color.White else textPrimary,
                maxLines = 1
            )
        }
    }
}
