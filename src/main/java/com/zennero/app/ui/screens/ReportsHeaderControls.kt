/*
 * Draws the header controls of a reports screen: a horizontally scrollable strip of section tabs,
 * a row of period chips with a calendar chip, and an export row. All selection lives in state
 * holders supplied by the caller. Clicks here only write those holders, and the caller recomposes
 * with new counts and ranges. The tab list is filtered by device role, branch list and view model
 * presence, and the chosen section is forced back to Overview when its tab is hidden. Period chips
 * always set period and offset together and clear any pending notification message.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.Branch
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchHorizontalScroll
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.viewmodel.PosViewModel

/**
 * Plain values (counts, cancelled list, range) are read only for display, while the MutableState
 * and MutableIntState holders are both read for highlighting and written on click. range, when
 * present, supplies the custom-period label through its third component, and printSlot may hold a
 * composable or null.
 */
internal class ReportsHeaderControls(
    private val isBranchDevice: Boolean,
    private val branches: List<Branch>,
    private val viewModel: PosViewModel?,
    private val sectionState: MutableState<ReportSection>,
    private val currentLanguage: String,
    private val onlineInPeriod: Int,
    private val cancelledInPeriod: List<OrderRecord>,
    private val selectedPeriodState: MutableState<ReportFilterPeriod>,
    private val periodOffsetState: MutableIntState,
    private val notificationMsgState: MutableState<String?>,
    private val showReportCalendarState: MutableState<Boolean>,
    private val range: kotlin.Triple<Long, Long, String>?,
    private val printSlot: MutableState<(@Composable () -> Unit)?>,
    private val pdfButton: @Composable (showLabel: Boolean) -> Unit,
) {
    /**
     * Emits three rows in fixed order (tabs, periods, export tools) each time it is invoked from
     * composition.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Section tabs
        val scrollState = androidx.compose.foundation.rememberScrollState()
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .touchHorizontalScroll(scrollState)
                ,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Branch-role devices, and setups without branches, get no Branches tab;
            // History and Online need a view model.
            val hideBranches = isBranchDevice || branches.isEmpty()
            // The filter keeps enum declaration order and only drops tabs. For example, a branch
            // device with a null view model keeps Overview, Staff and Cancelled but loses
            // Branches, History and Online.
            val sections = ReportSection.entries.filter {
                (it != ReportSection.BRANCHES || !hideBranches) &&
                (it != ReportSection.HISTORY || viewModel != null) &&
                (it != ReportSection.ONLINE || viewModel != null)
            }
            // Overview is never filtered out, so this fallback always lands on a visible tab.
            // Writing the state during composition triggers another pass, in which the tabs are
            // highlighted against the corrected value.
            if (!((sections).contains(sectionState.value))) {
                val toSectionOverview = ReportSection.OVERVIEW
                sectionState.value = toSectionOverview
            }
            sections.forEach { section ->
                val selected = section == (sectionState.value)
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) primaryMaroon else cardSurface)
                        .border(
                            1.dp,
                            if (selected) primaryMaroon else borderLight,
                            RoundedCornerShape(10.dp),
                        )
                        .clickable(onClick = {
                            // Tapping a tab only stores the section. The caller's recomposition
                            // decides what content follows.
                            val target = sectionState
                            target.value = section
                        })
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The when has no else branch, so adding a ReportSection entry fails to
                    // compile until it gets an icon here.
                    val emoji = when (section) {
                        ReportSection.OVERVIEW -> "📊"
                        ReportSection.BRANCHES -> "🏬"
                        ReportSection.STAFF -> "👥"
                        ReportSection.CANCELLED -> "🚫"
                        ReportSection.ONLINE -> "🌐"
                        ReportSection.HISTORY -> "🧾"
                    }
                    Text(
                        text = emoji,
                        fontSize = 15.sp,
                    )
                    // section.label is a key passed to Localization.get with the current language,
                    // not text shown directly.
                    Text(
                        text = Localization.get(section.label, currentLanguage),
                        color = if (selected) Color.White else textPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        maxLines = 1,
                    )
                    // Inline count badges on the Online and Cancelled tabs; hidden
                    // when the period has nothing to count.
                    if (section == ReportSection.ONLINE && onlineInPeriod > 0) {
                        // The badge colours swap on the selected tab (white pill, blue digits), so
                        // the badge stays visible against the maroon tab background.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (selected) Color.White else Color(0xFF1D4ED8))
                                .padding(horizontal = 7.dp, vertical = 1.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                text = "$onlineInPeriod",
                                color = if (selected) Color(0xFF1D4ED8) else Color.White,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 11.sp,
                            )
                        }
                    }
                    // The count is the size of the cancelled list for the period, so three
                    // cancelled orders show "3". An empty list shows no badge at all.
                    if (section == ReportSection.CANCELLED && cancelledInPeriod.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(if (selected) Color.White else Color(0xFFDC2626))
                                .padding(horizontal = 7.dp, vertical = 1.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                text = "${cancelledInPeriod.size}",
                                color = if (selected) Color(0xFFDC2626) else Color.White,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }

        // Period selector row
        androidx.compose.foundation.layout.Row(
            modifier = Modifier,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            // Each preset is a label key, a period and a day offset. Today and Yesterday share DAY
            // and differ only by offset 0 versus -1.
            listOf(
                kotlin.Triple("Today", ReportFilterPeriod.DAY, 0),
                kotlin.Triple("Yesterday", ReportFilterPeriod.DAY, -1),
                kotlin.Triple("Month", ReportFilterPeriod.MONTH, 0),
                kotlin.Triple("Year", ReportFilterPeriod.YEAR, 0),
            ).forEach { option: kotlin.Triple<String, ReportFilterPeriod, Int> ->
                val label = option.component1()
                val period = option.component2()
                val periodOffset = option.component3()
                // The offset is compared only for DAY, because the two DAY chips would otherwise
                // both light up. With DAY at offset -2, neither Today nor Yesterday is
                // highlighted. MONTH is highlighted whatever offset is stored.
                val selected_1 = (period == (selectedPeriodState.value)) && (if (period == ReportFilterPeriod.DAY) (periodOffset == (periodOffsetState.intValue)) else true)
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected_1) primaryMaroon else cardSurface)
                        .border(
                            1.dp,
                            if (selected_1) primaryMaroon else borderLight,
                            RoundedCornerShape(8.dp),
                        )
                        .clickable(onClick = {
                            // Period and offset are written as a pair, so choosing Month after
                            // Yesterday resets the offset to 0 rather than keeping -1. Clearing
                            // the notification message removes any text left from an earlier
                            // action.
                            val newOffset = periodOffset
                            val newPeriod = period
                            val periodTarget = selectedPeriodState
                            periodTarget.value = newPeriod
                            val offsetTarget = periodOffsetState
                            offsetTarget.intValue = newOffset
                            val messageTarget = notificationMsgState
                            messageTarget.value = null
                        })
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = Localization.get(label, currentLanguage),
                        color = if (selected_1) Color.White else textPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                    )
                }
            }
            // The calendar chip is highlighted only for CUSTOM, never for the presets above.
            val customSelected = (selectedPeriodState.value) == ReportFilterPeriod.CUSTOM
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (customSelected) primaryMaroon else cardSurface)
                    .border(
                        1.dp,
                        if (customSelected) primaryMaroon else borderLight,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable(onClick = {
                        // This tap only opens the calendar. It leaves the period and offset
                        // unchanged, so the highlight moves only once something sets CUSTOM.
                        val calendarTarget = showReportCalendarState
                        calendarTarget.value = true
                    })
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The range text is shown only while CUSTOM is selected. A null range, or any
                // other period, falls back to the "Calendar" label, so a stale range never appears
                // on an unselected chip.
                val label_1 = "📅 " + ((if (customSelected) (range)?.third else null) ?: "Calendar")
                Text(
                    text = label_1,
                    color = if (customSelected) Color.White else textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                )
            }
        }

        // Export tools: optional print slot followed by the PDF button.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(cardSurface)
                .border(1.dp, borderLight, RoundedCornerShape(12.dp))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null slot renders nothing, leaving the PDF button alone in the row. The PDF button
            // is always shown with its label.
            printSlot.value?.invoke()
            pdfButton(true)
        }
    }
}
