/*
 * Builds the reports screen: from the chosen period type, offset and custom dates it derives a
 * half-open time range on each recomposition, filters the orders into that range and builds a
 * sales report over it. The header controls and the section bodies all read and write the same
 * remembered state holders, so a tap in the header changes the range and every section recomposes
 * with the new orders. A null range, from bad custom dates, leaves the orders empty and the report
 * null. Sections that need the view model draw nothing, or a simpler list, without it. The mail
 * card loads and saves the report recipients through the settings store.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Branch
import com.zennero.app.data.BranchReports
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.ReportMailPanelContent
import com.zennero.app.ui.components.SendLogCard
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Reports screen (NavTab.REPORTS), built from the orders list and branch data. The header holds
 * the section tabs, the period chips and the export row (ReportsHeaderControls) and the period
 * arrows or the custom From/To dates (ReportsScreenViewContent); the body shows the chosen
 * section for the chosen period. History, online orders, the report e-mail and the send log need
 * the view model.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReportsScreenView(
    currentLanguage: String,
    ordersList: List<OrderRecord>,
    restaurantName: String,
    branchName: String,
    branches: List<Branch>,
    isBranchDevice: Boolean,
    viewModel: PosViewModel? = null,
) {
    val section = remember { mutableStateOf(ReportSection.OVERVIEW) }
    val selectedPeriod = remember { mutableStateOf(ReportFilterPeriod.DAY) }
    // Number of whole periods away from the current one; reportRange adds it to the day, month or
    // year field, so 0 is the current period and -1 the one before.
    val periodOffset = remember { mutableIntStateOf(0) }
    // Remembered once, so the custom From and To start at the date the screen was first composed
    // and do not move past midnight while it stays open.
    val today = remember { SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date()) }
    val customFrom = remember { mutableStateOf(today) }
    val customTo = remember { mutableStateOf(today) }
    val notificationMsg = remember { mutableStateOf<String?>(null) }
    val showReportCalendar = remember { mutableStateOf(false) }
    // Holds a composable that the header and the history or cancelled list share through this one
    // state object.
    val printSlot = remember { mutableStateOf<(@Composable () -> Unit)?>(null) }
    // The calendar chip opens the custom range, whose dates are typed in the header.
    LaunchedEffect(showReportCalendar.value) {
        // Setting the flag back to false lets a later tap set it to true again and rerun the
        // effect; the rerun with false does nothing.
        if (showReportCalendar.value) {
            selectedPeriod.value = ReportFilterPeriod.CUSTOM
            showReportCalendar.value = false
        }
    }

    // Null only for custom dates that do not parse or run backwards; every value below then falls
    // back to empty, zero or null.
    val range = reportRange(selectedPeriod.value, periodOffset.intValue, customFrom.value, customTo.value)
    // The end is exclusive, so an order stamped exactly at the range end counts in the next
    // period.
    val inPeriod = range?.let { r -> ordersList.filter { it.createdAt >= r.first && it.createdAt < r.second } } ?: emptyList()
    // The calculator is given the whole order list and the bounds, not inPeriod.
    val report = range?.let { SalesReportCalculator.build(ordersList, it.first, it.second) }
    // Null without a view model; otherwise each new state emission recomposes this screen.
    val uiState = viewModel?.uiState?.collectAsState()
    val online = viewModel?.onlineOrders?.collectAsState()?.value ?: emptyList()
    val onlineInPeriod = range?.let { r -> online.count { it.createdAt >= r.first && it.createdAt < r.second } } ?: 0
    // Keyed by the English item name; with duplicate names the last item's Arabic name wins.
    val namesAr = uiState?.value?.allMenuItems?.associate { it.name to it.nameAr } ?: emptyMap()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = Localization.getNavTabLabel(NavTab.REPORTS, currentLanguage),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The header function returns a lambda on the flow row's scope, which is invoked with
            // this so its pieces sit in the same FlowRow; the PDF button gets the negation of
            // showLabel.
            ReportsHeaderControls(
                isBranchDevice, branches, viewModel, section, currentLanguage, onlineInPeriod,
                inPeriod.filter { it.isCancelled }, selectedPeriod, periodOffset, notificationMsg,
                showReportCalendar, range, printSlot,
                pdfButton = { showLabel ->
                    ReportsPdfButton(report, restaurantName, branchName, range, notificationMsg, currentLanguage, !showLabel)
                }
            )(this)
            // Content is a member of the returned object, so it is called inside with to run in
            // that object's scope.
            with(ReportsScreenViewContent(range, selectedPeriod, customFrom, notificationMsg, currentLanguage, customTo, periodOffset)) {
                Content()
            }
        }
        // The message stays under the header for as long as notificationMsg is non-null.
        notificationMsg.value?.let { ReportsScreenViewMessage(it) }

        when (section.value) {
            ReportSection.OVERVIEW -> LazyVerticalGrid(
                columns = GridCells.Fixed(1),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        maxItemsInEachRow = if (LocalScreenInfo.current.isPhone) 1 else 4
                    ) {
                        ReportsScreenViewMetrics(currentLanguage, report, ::formatOmr)
                    }
                }
                item {
                    Column(modifier = reportCard()) {
                        ReportsScreenViewPaymentSummary(range, report, ::formatOmr, ::formatPercent)
                    }
                }
                item { ReportInsights(report, currentLanguage) }
                item {
                    with(ItemsSoldItem(inPeriod, uiState, currentLanguage, namesAr)) { Content() }
                }
                // The mail card and the send log need the view model, so without one the overview
                // ends at the items sold.
                if (viewModel != null && uiState != null) {
                    item {
                        // A branch device names its own branch in the mail panel; other devices
                        // use the restaurant name.
                        ReportMailSection(viewModel, uiState, if (isBranchDevice) branchName else restaurantName)
                    }
                    item { SendLogCard() }
                }
            }
            ReportSection.BRANCHES -> LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are rebuilt from inPeriod each time the list content runs, so they follow
                // the period.
                val rows = BranchReports.byBranch(inPeriod, restaurantName)
                if (rows.isEmpty()) item { Text("No orders in this period", color = textSecondary, fontSize = 14.sp) }
                items(rows) { b ->
                    Column(modifier = reportCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🏬 ${b.branchName}", modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(formatOmr(b.gross), color = primaryMaroon, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        Text("${b.paidOrders} paid orders • ${b.pendingOrders} pending", color = textSecondary, fontSize = 13.sp)
                        Text("Cash ${formatOmr(b.cash)} • Card ${formatOmr(b.card)} • Online ${formatOmr(b.online)}", color = textSecondary, fontSize = 13.sp)
                    }
                }
            }
            // The full staff view needs the view model and a range; otherwise the staff totals
            // come from BranchReports over the orders in the period.
            ReportSection.STAFF -> if (viewModel != null && uiState != null && range != null)
                StaffAccountsContent(viewModel, uiState.value, inPeriod, range.first to range.second, restaurantName)
            else LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val rows = BranchReports.byStaff(inPeriod, restaurantName)
                if (rows.isEmpty()) item { Text("No orders in this period", color = textSecondary, fontSize = 14.sp) }
                items(rows) { s ->
                    Row(modifier = reportCard().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("👤 ${s.staff}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("${s.branchName} • ${s.orders} orders", color = textSecondary, fontSize = 13.sp)
                        }
                        Text(formatOmr(s.gross), color = primaryMaroon, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
            // Both sections share one list composable, which gets the section state; without a
            // view model neither section shows anything.
            ReportSection.CANCELLED, ReportSection.HISTORY ->
                viewModel?.let { ReportsOrdersContent(it, currentLanguage, range, printSlot, section) }
            ReportSection.ONLINE -> viewModel?.let { ReportsOnlineOrdersContent(it, range) }
        }
    }
}

/**
 * Clipping to the rounded shape before the background keeps the fill inside the corners, and the
 * border uses the same shape.
 */
private fun reportCard(): Modifier = Modifier
    .fillMaxWidth()
    .clip(RoundedCornerShape(14.dp))
    .background(cardSurface)
    .border(1.dp, borderLight, RoundedCornerShape(14.dp))

/** The addresses that get the reports (saved with the report settings), the test and Save. */
@Composable
private fun ReportMailSection(viewModel: PosViewModel, uiState: State<PosUiState>, where: String) {
    // Loaded once, so the address list below is seeded from the stored recipients only on first
    // composition.
    val saved = remember { CameraSettingsStore.load() }
    val addresses = remember { mutableStateListOf<String>().apply { addAll(saved.mail.recipients) } }
    val note = remember { mutableStateOf<String?>(null) }
    val noteIsError = remember { mutableStateOf(false) }
    val newAddress = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    Column(modifier = reportCard()) {
        // Save is drawn after the shared panel, inside the same card.
        ReportMailPanelContent(where, addresses, note, noteIsError, newAddress, saved, uiState.value, sending)
        Button(
            onClick = {
                val cfg = CameraSettingsStore.load()
                CameraSettingsStore.save(cfg.copy(mail = cfg.mail.copy(to = addresses.joinToString(", "))))
                // On the owner's device the first address is the one the branches copy their reports to.
                viewModel.setMainReportMail(addresses.firstOrNull().orEmpty())
                note.value = "Saved."
                noteIsError.value = false
            },
            modifier = Modifier.padding(start = 16.dp, bottom = 16.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
        ) { Text("💾 Save") }
    }
}

/**
 * The period's start, its exclusive end and its label: the day, month or year [offset] periods
 * from the current one, or the typed custom dates (both days included); null for unreadable
 * custom dates or a To date before the From date. Days are business days (BusinessDay), so a
 * late-night sale counts in the shift it was made in.
 */
private fun reportRange(period: ReportFilterPeriod, offset: Int, from: String, to: String): Triple<Long, Long, String>? {
    // Zeroing the clock fields puts the calendar at midnight of the date on which the current
    // business day began, so the period steps below move by whole dates.
    val cal = Calendar.getInstance()
    cal.timeInMillis = BusinessDay.startOfToday()
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    val (field, pattern) = when (period) {
        ReportFilterPeriod.DAY -> Calendar.DAY_OF_MONTH to "dd MMM yyyy"
        // A month period starts on day 1, a year period on day 1 of the year, before the offset is
        // applied.
        ReportFilterPeriod.MONTH -> { cal.set(Calendar.DAY_OF_MONTH, 1); Calendar.MONTH to "MMMM yyyy" }
        ReportFilterPeriod.YEAR -> { cal.set(Calendar.DAY_OF_YEAR, 1); Calendar.YEAR to "yyyy" }
        ReportFilterPeriod.CUSTOM -> {
            // Either unreadable date gives no range.
            val start = parseInputDate(from) ?: return null
            val last = parseInputDate(to) ?: return null
            // Equal dates are allowed and give a single day.
            if (last < start) return null
            cal.timeInMillis = last
            // Stepping one day past the To date and using that day's start as the exclusive end
            // includes the To day: 01/03 to 03/03 ends at the start of 04/03.
            cal.add(Calendar.DAY_OF_MONTH, 1)
            // The label shows the typed text with outer spaces removed, not a reformatted date.
            return Triple(BusinessDay.startOfDate(start), BusinessDay.startOfDate(cal.timeInMillis), "${from.trim()} – ${to.trim()}")
        }
    }
    // For MONTH with offset -1 in mid-May the calendar goes from 1 May to 1 April; the next add
    // gives the end, 1 May.
    cal.add(field, offset)
    val start = cal.timeInMillis
    cal.add(field, 1)
    // The label is formatted from the midnight start before it becomes a business-day start, so
    // the April example is labelled April with its year.
    return Triple(BusinessDay.startOfDate(start), BusinessDay.startOfDate(cal.timeInMillis), SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(start)))
}
