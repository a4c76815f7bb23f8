/*
 * Builds the cash in and cash out history panel. It reads one snapshot of PosUiState and derives
 * cash on hand, a business name, a branch line and the owner's phone from it. It then passes these
 * values and two view-model print callbacks to CashHistorySection. The title row receives the two
 * dialog-open flags, which other code also holds.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.WhatsApp
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Holds the view model and the shared state objects, so invoke reads live values on each
 * composition instead of copies.
 */
internal class CashHistoryContent(
    private val viewModel: PosViewModel,
    private val isCashInDialogOpen: MutableState<Boolean>,
    private val isWithdrawDialogOpen: MutableState<Boolean>,
    private val uiState: State<PosUiState>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitleWithAction(
                { Text("Cash In / Cash Out History") },
                { CashHistoryTitleActions(isCashInDialogOpen, isWithdrawDialogOpen) },
            )
            HorizontalDivider(color = BorderLight)
            Text("Cash In / Cash Out History", color = PrimaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Reading uiState.value during composition subscribes this column, so it recomposes
            // whenever the UI state changes. For example, 500 collected, 100 cash-in and 200
            // withdrawn give 400 on hand.
            val state = uiState.value
            // Cash on hand: collected plus cash-in minus withdrawals.
            val cashOnHand = state.totalCashCollected + state.totalCashIn - state.totalCashWithdrawn
            val history = state.cashWithdrawalLogs
            // isBlank also treats a whitespace-only invoice name as empty, so the restaurant name
            // is used in that case.
            val businessName = if (state.invoiceName.isBlank()) state.restaurantName else state.invoiceName
            val branchLine = state.invoiceBranchLine
            val ownerPhone = WhatsApp.normalizePhone(state.bossWhatsapp, state.whatsappCountryCode)
            val autoSendPdf = state.autoSendPurchasePdf
            // Because the lambda is remembered with viewModel as its key, CashHistorySection gets
            // the same callback instance on each recomposition. A new one is made only when the
            // view model changes.
            val onReprint = remember(viewModel) {
                { it: CashWithdrawalRecord -> viewModel.reprintCashSlip(it) }
            }
            val onPrintDayReport = remember(viewModel) {
                { day: String, dayLogs: List<CashWithdrawalRecord> -> viewModel.printCashDayReport(day, dayLogs) }
            }
            CashHistorySection(
                history,
                cashOnHand,
                businessName,
                branchLine,
                ownerPhone,
                autoSendPdf,
                onReprint,
                onPrintDayReport,
            )
        }
    }
}
