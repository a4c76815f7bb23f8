/*
 * Draws the cash history filter pills: three preset pills that set the mode key directly, then a
 * date-range pill that only opens the picker by setting pickRange to true. Mode and range are read
 * through cashHistorySectionMode and cashHistorySectionRange. A pill shows maroon with white text
 * when it matches the current selection.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary

/** Filter pills for the cash history section. */
@Composable
fun FlowRowScope.CashHistoryFilterContent(
    mode: MutableState<String>,
    range: MutableState<OrderDateRange?>,
    pickRange: MutableState<Boolean>
) {
    // Each pair holds the stored mode key and its label. With mode "TODAY", only the Today pill is
    // highlighted.
    listOf("ALL" to "All", "TODAY" to "Today", "YESTERDAY" to "Yesterday").forEach { (key, lab) ->
        val sel = cashHistorySectionMode(mode) == key
        Box(
            Modifier.clip(RoundedCornerShape(50)).background(if (sel) PrimaryMaroon else CardSurface)
                .border(1.dp, if (sel) PrimaryMaroon else BorderLight, RoundedCornerShape(50))
                .clickable { cashHistorySectionSetMode(mode, key) }
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) { Text(lab, color = if (sel) Color.White else TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
    // The range pill counts as selected only when mode is "RANGE" and a range is set, so mode
    // "RANGE" with a null range shows it unselected.
    val rangeSel = cashHistorySectionMode(mode) == "RANGE" && cashHistorySectionRange(range) != null
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(if (rangeSel) PrimaryMaroon else CardSurface)
            .border(1.dp, if (rangeSel) PrimaryMaroon else BorderLight, RoundedCornerShape(50))
            .clickable { cashHistorySectionSetPickRange(pickRange, true) }
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // The !! depends on rangeSel having just confirmed the range is non-null. Otherwise the
        // pill reads "Fix a date".
        val label = if (rangeSel) orderDateRangeShort(cashHistorySectionRange(range)!!) else "Fix a date"
        Text("📅 " + label, color = if (rangeSel) Color.White else TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
