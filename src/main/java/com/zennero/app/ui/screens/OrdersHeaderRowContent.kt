/*
 * Draws the orders screen header as items laid out by a flow row. In compact mode it shows two
 * summary chips; otherwise it shows a page title chosen by waiter or cancelled mode. It then adds
 * date filter chips, and in compact mode a search box and print controls. The instance holds no
 * state of its own: everything that changes lives in the MutableState objects the caller passes
 * in. Chip clicks write to dateMode or showDateDialog, so the caller sees the new selection on its
 * next recomposition.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchHorizontalScroll
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

/**
 * Plain holder of the caller's values and shared states, so the header can be called like a
 * composable function through invoke. The lists are read as given: dateOrders feeds the summary
 * chips and filteredOrders is passed to the print controls.
 */
internal class OrdersHeaderRowContent(
    private val compactHeader: Boolean,
    private val cancelledMode: Boolean,
    private val dateOrders: List<OrderRecord>,
    private val waiterView: Boolean,
    private val currentLanguage: String,
    private val periodRange: Pair<Long, Long>?,
    private val printUp: Boolean,
    private val dateMode: MutableState<OrderDateMode>,
    private val dateRange: MutableState<OrderDateRange?>,
    private val showDateDialog: MutableState<Boolean>,
    private val activeFilter: MutableState<OrderFilterTab>,
    private val searchQuery: MutableState<String>,
    private val phoneLayout: Boolean,
    private val viewModel: PosViewModel,
    private val filteredOrders: List<OrderRecord>,
    private val printOrderList: MutableState<Boolean>,
) {
    /**
     * The scope parameter is accepted but not used in the body; each child composable is emitted
     * straight into the caller's flow row.
     */
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        // The compact branch swaps the page title for chips, so the title and the chips never
        // appear together.
        if (compactHeader) {
            // Compact header: summary chips instead of the page title
            val kpis: List<Pair<String, String>> = if (cancelledMode) listOf(
                "Cancelled" to dateOrders.size.toString(),
                "Amount" to "OMR " + String.format(
                    Locale.ENGLISH,
                    "%.3f",
                    // A bill cancelled before payment counts its total, one returned in full its
                    // refund.
                    dateOrders.filter { it.isCancelled }.sumOf { SalesReportCalculator.amountOf(it) + it.refundAmount },
                ),
            ) else listOf<Pair<String, String>>(
                "Paid" to dateOrders.count { it.isPaid }.toString(),
                "Sales" to "OMR " + String.format(
                    Locale.ENGLISH,
                    "%.3f",
                    dateOrders.filter { it.isPaid }.sumOf { order ->
                        // keep only digits and the decimal point of the stored amount text
                        val digits = order.totalAmount
                            .filter { it.isDigit() || it == '.' }
                        // A stored total of "OMR 1,234.500" filters to "1234.500" and parses as
                        // 1234.5. Text with two dots, or with no digits, does not parse and counts
                        // as 0.0 instead of failing the sum.
                        val d =
                            digits.toDoubleOrNull()
                        d ?: 0.0
                    },
                ),
            )
            // Only the chip's position picks its colours: the first chip (the count) gets a
            // neutral grey pill with primary text, and the second (the money amount) gets a maroon
            // tint with maroon text.
            kpis.forEachIndexed { i, pair ->
                val (tag, value) = pair
                val bg =
                    (if (i == 0) Color(0xFFF1F5F9) else primaryMaroon.copy(alpha = 0.1f))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(percent = 50))
                        .background(bg)
                        .padding(
                            horizontal = 10.dp,
                            vertical = 5.dp,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label is kept to one line so the pill keeps its height inside the
                    // flowing header.
                    Text(
                        text = tag,
                        color = textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                    // softWrap is false and maxLines is 1, so a long amount stays on a single line
                    // and is never split across two.
                    Text(
                        text = value,
                        color = if (i == 0) textPrimary else primaryMaroon,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        } else if (waiterView) {
            // The waiter view is checked before cancelled mode, so a waiter sees the pending title
            // even when cancelledMode is also true.
            PageTitle(
                icon = Icons.AutoMirrored.Filled.ReceiptLong,
                title = "Pending Orders",
                englishTitle = "Pending Orders",
                subtitle = "Orders sent to the kitchen and waiting for payment. Tap one to add items or take payment; once paid it moves to Reports.",
                language = currentLanguage,
            )
        } else if (cancelledMode) {
            PageTitle(
                icon = Icons.AutoMirrored.Filled.ReceiptLong,
                title = "Cancelled Orders",
                englishTitle = "Cancelled Orders",
                subtitle = "Orders cancelled before payment, and paid bills that were returned in full",
                language = currentLanguage,
            )
        } else {
            // This title is the fallback when neither waiter view nor cancelled mode applies.
            PageTitle(
                icon = Icons.AutoMirrored.Filled.ReceiptLong,
                title = "Orders History",
                englishTitle = "Orders History",
                subtitle = "Paid bills",
                language = currentLanguage,
            )
        }

        // The date chips appear outside waiter view and only when periodRange is null.
        if (!waiterView && periodRange == null) {
            // Date filter, hidden when a preset period is given
            val scroll = rememberScrollState()
            // The row scrolls sideways through touchHorizontalScroll, so a long range label does
            // not push the other header items out of view.
            Row(
                modifier = Modifier.touchHorizontalScroll(scroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (m in listOf(
                    OrderDateMode.ALL,
                    OrderDateMode.TODAY,
                    OrderDateMode.RANGE,
                )) {
                    // A chip is highlighted only when it matches dateMode, and the Calendar chip
                    // also needs a chosen range. If dateMode is RANGE but dateRange is still null,
                    // no chip is highlighted at all.
                    val active =
                        (m == dateMode.value) && (m != OrderDateMode.RANGE || dateRange.value != null)
                    val label = when (m) {
                        OrderDateMode.ALL -> Localization.get("All", currentLanguage)
                        OrderDateMode.TODAY -> Localization.get("Today", currentLanguage)
                        // The range label is shown only while the mode is RANGE and a range
                        // exists. A range left over after switching back to ALL or TODAY shows the
                        // "Calendar" text again.
                        OrderDateMode.RANGE -> (if (dateMode.value == OrderDateMode.RANGE) dateRange.value
                        else null)?.let { orderDateRangeShort(it) }
                            ?: Localization.get("Calendar", currentLanguage)
                    }
                    // Active chips use a fixed blue for both fill and border, so the border blends
                    // into the fill; inactive chips use the theme surface with a light border.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (active) Color(0xFF1D4ED8) else cardSurface)
                            .border(
                                1.dp,
                                (if (active) Color(0xFF1D4ED8) else borderLight),
                                RoundedCornerShape(8.dp),
                            )
                            .clickable {
                                // Tapping Calendar only opens the date dialog and leaves dateMode
                                // as it is. ALL and TODAY set the mode directly.
                                if (m == OrderDateMode.RANGE) showDateDialog.value = true
                                else dateMode.value = m
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = label,
                            color = if (active) Color.White else textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Pending and Paid narrow the list; tapping the active one goes back to All.
                for (t in listOf(OrderFilterTab.PENDING, OrderFilterTab.PAID)) {
                    val active = t == activeFilter.value
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (active) primaryMaroon else cardSurface)
                            .border(
                                1.dp,
                                (if (active) primaryMaroon else borderLight),
                                RoundedCornerShape(8.dp),
                            )
                            .clickable {
                                activeFilter.value =
                                    if (activeFilter.value == t) OrderFilterTab.ALL else t
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = Localization.get(t.label, currentLanguage),
                            color = if (active) Color.White else textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        // In compact mode the search box sits on the header line, held between 200 and 300 dp wide
        // so it can wrap with the chips.
        if (compactHeader) {
            // Search and print controls sit on the header line in compact mode
            SearchBox(
                compactHeader,
                searchQuery,
                Modifier.widthIn(
                    min = 200.dp,
                    max = 300.dp,
                ),
            )
            // The print controls appear only outside cancelled mode and while printUp is false.
            if (!cancelledMode && !printUp) {
                // The controls receive the filtered list together with the current filter and date
                // states. They also get the printOrderList state, which they can change.
                PrintControls(
                    phoneLayout,
                    viewModel,
                    filteredOrders,
                    printOrderList,
                    printUp,
                    activeFilter,
                    dateMode,
                    dateRange,
                )
            }
        }
    }
}
