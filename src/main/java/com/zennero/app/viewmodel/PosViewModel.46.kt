/*
 * Records cash going into and out of the branch drawer, and produces the slips, reports and emails
 * that go with each movement. A drawer spend is settled against staff who still hold cash. It is
 * stored as handover entries, saved locally and pushed to Firebase. A cash-in is logged and saved,
 * then passed to mailBossCashMovement, which prints a slip through printCashSlip and emails a PDF.
 * cashSalesSummary builds the day's sales snapshot that both the slips and the day report print.
 * Printing and mailing run on plain background threads, using state values read on the calling
 * thread before each thread starts.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.BossMail
import com.zennero.app.data.CashHandover
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HealthLog
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.data.StaffAccounts
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import kotlinx.coroutines.flow.update
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToLong

// This file shows part of the class PosViewModel. This part handles the cash drawer:
// settling staff cash, cash-in and cash-out records, cash sales summaries, and printing
// and mailing of cash reports and slips. Members used here and declared in other parts:
//   val _uiState: MutableStateFlow<PosUiState>
//   private fun saveHandovers()
//   private fun saveCashDrawer()
//   private fun mainCopyFor(s: PosUiState): List<String>
//   fun showSnackBar(msg: String)
class PosViewModel : ViewModel() {

    
    // =====================================================================
    // CASH DRAWER — shift spend, cash in/out at any time, boss emailed PDF
    // =====================================================================

    /**
     * Settle staff cash against a drawer spend: staff who still owe cash are
     * credited in turn until the amount is used up, and a branch-drawer entry
     * records the full withdrawal.
     */
    private fun settleStaffFromDrawer(amount: Double, by: String, reason: String) {
        // One snapshot feeds every entry, so all entries share the same branch and timestamp.
        val s0 = _uiState.value
        // Only this branch's orders, handovers and staff are counted, and refunds are passed
        // empty.
        val accounts = StaffAccounts.build(
            refunds = emptyList(),
            orders = s0.ordersList.filter { it.branchId == s0.branchId },
            handovers = s0.handovers.filter { it.branchId == s0.branchId },
            overrideStartOfDay = 0L, overrideCutoff = 0L, currentBranchName = s0.branchName,
            staffMembers = s0.staffMembers.filter { it.branchId == s0.branchId })
        // 0.0005 is half of the smallest three-decimal unit, so anything that would round to zero
        // is ignored.
        val debtors = accounts.filter { it.isStaff && it.cashToHandOver > 0.0005 }
        val now = System.currentTimeMillis()
        var left = amount
        // Debtors are credited greedily in list order. For example, with amount 10 and debts of 6
        // and 7, the first gets 6, the second gets 4, and any later debtor yields null and is
        // dropped. If the amount exceeds all debts, the surplus is covered only by the drawer
        // entry.
        val drawn = debtors.mapIndexedNotNull { i, a ->
            if (left <= 0.0005) null else {
                // Rounds to three decimals, so 1.23456 becomes 1.235.
                val take = ((min(a.cashToHandOver, left) * 1000.0).roundToLong()) / 1000.0
                left -= take
                CashHandover(
                    id = "h_${now.toString(36)}${i}${(100..999).random()}", staff = a.staff, branchId = s0.branchId,
                    branchName = s0.branchName, amount = take, timestamp = now, collectedBy = by,
                    note = "Cash drawer withdrawal")
            }
        }
        // The drawer balance from the snapshot, rounded to three decimals, is stored as
        // drawerAfter on the drawer entry.
        val rem = ((s0.cashInDrawer * 1000.0).roundToLong()) / 1000.0
        // The drawer entry carries the full requested amount, not the sum of the staff takes.
        val ourPart = CashHandover(
            id = "h_${now.toString(36)}b${(100..999).random()}", staff = "__branch_drawer__",
            branchId = s0.branchId, branchName = s0.branchName, amount = amount,
            timestamp = now, collectedBy = by,
            note = reason, drawerAfter = rem)
        val entries = drawn + ourPart
        // New entries are prepended, so handovers stay newest first.
        _uiState.update { it.copy(handovers = entries + it.handovers) }
        saveHandovers()
        // Each entry is pushed separately under the saved email after the local save.
        entries.forEach { FirebaseManager.pushHandover(s0.savedEmail, it.id, it) }
    }

    /** Add cash into the drawer. Returns null on success or error msg. */
    fun cashIn(amount: Double, breakdown: String, note: String): String? {
        if (amount <= 0.0) return "Please enter a valid cash-in amount!"
        // A blank active staff name is logged as "Store Owner".
        val who = _uiState.value.activeStaff.name.ifBlank { "Store Owner" }
        val whenNow = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date())
        val title = note.trim().ifBlank { "Cash In" }
        // Note and breakdown are joined with " · ", which reprintCashSlip later splits on. "Float"
        // and "5x1" give "Float · 5x1", and a blank breakdown leaves just the title.
        val detail = listOf(title, breakdown.trim()).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        // The timestamp is stored as formatted text, and cashSalesSummary later groups records by
        // day from that text.
        val rec = CashWithdrawalRecord(id = "ci_${System.currentTimeMillis()}", amount = amount, reason = detail, withdrawnBy = who, timestamp = whenNow, isCashIn = true)
        _uiState.update { it.copy(totalCashIn = it.totalCashIn + amount, cashWithdrawalLogs = listOf(rec) + it.cashWithdrawalLogs) }
        saveCashDrawer()
        // The drawer figure is read after the state update above.
        showSnackBar("\uD83D\uDCB5 OMR " + String.format(Locale.ENGLISH, "%.3f", amount) + " added to the drawer. Cash in Drawer: OMR " + String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer))
        mailBossCashMovement("CASH IN", amount, breakdown, title, who, whenNow)
        return null
    }

    /** Sales snapshot of one business day for the cash slips and the cash day report. */
    private fun cashSalesSummary(s: PosUiState, dayText: String? = null): ReceiptLayout.CashSalesSummary {
        val fmt = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        // dayText is a day label ("MMM dd, yyyy"); a missing or unparsable one
        // falls back to the current date.
        val d = dayText?.let { try { fmt.parse(it) } catch (e: Exception) { null } } ?: Date()
        // With no dayText the business-day start comes from startOfToday. An unparsable dayText
        // instead uses startOfDate on the current time.
        val start = if (dayText == null) BusinessDay.startOfToday() else BusinessDay.startOfDate(d.time)
        val end = BusinessDay.nextDayStart(start)
        val sales = SalesReportCalculator.build(s.ordersList, start, end)
        val dayLabel = fmt.format(Date(start))
        // Cash movements belong to the day when their text timestamp maps to the same day label.
        val dayMoves = s.cashWithdrawalLogs.filter { BusinessDay.cashDayLabel(it.timestamp) == dayLabel }
        return ReceiptLayout.CashSalesSummary(
            cashSales = sales.cashSales, cardSales = sales.cardSales, onlineSales = sales.onlineSales,
            dueSales = sales.dueSales, grossSales = sales.grossSales, pendingCount = sales.pendingCount,
            pendingAmount = sales.pendingAmount,
            cashInToday = dayMoves.filter { it.isCashIn }.sumOf { it.amount },
            cashOutToday = dayMoves.filter { !it.isCashIn }.sumOf { it.amount })
    }

    fun printCashDayReport(dayLabel: String, logs: List<CashWithdrawalRecord>) {
        val s = _uiState.value
        // The day is taken from the first log's timestamp. With no logs or a blank label, the
        // current business day is summarised.
        val btc = logs.firstOrNull()?.timestamp?.let { BusinessDay.cashDayLabel(it) }?.takeIf { it.isNotBlank() }
        val salesSnap = cashSalesSummary(s, btc)
        // Printers marked as main cash printers are used, and if none is marked, the first
        // configured printer.
        val targets = s.printersList.filter { it.isMainCashPrinter }.ifEmpty { s.printersList.take(1) }
        if (targets.isEmpty()) { showSnackBar("No printer set up. Add one under Settings > Multi-Printer Setup."); return }
        // The balance is captured now, so the report shows the drawer as it was when the print was
        // requested.
        val drawerRem = s.cashInDrawer
        // Every target is tried in turn, and the run counts as sent if at least one printer
        // accepted the image.
        Thread {
            var anyOk = false
            targets.forEach { p ->
                val img = runCatching { ReceiptRenderer.render(p.dotsWidth) { ReceiptLayout.drawCashDayReport(it, s.invoiceName, s.invoiceBranchLine, dayLabel, logs, drawerRem, s.activeStaff.name, salesSnap) } }
                    .onFailure { it.printStackTrace() }.getOrNull()
                if (img != null && PrinterUtils.sendRasterPrintData(p.address, img)) anyOk = true
            }
            showSnackBar(if (anyOk) "\uD83E\uDDFE Cash drawer report sent to the printer." else "No printer answered. Check the bill printer.")
        }.start()
    }

    private fun printCashSlip(kind: String, amount: Double, breakdown: String, note: String, by: String, whenText: String, drawerAfter: Double) {
        val s = _uiState.value
        val targets = s.printersList.filter { it.isMainCashPrinter }.ifEmpty { s.printersList.take(1) }
        // Without a printer the slip is silently skipped, unlike the day report, which shows a
        // message.
        if (targets.isEmpty()) return
        // Slips always carry today's sales, whatever the date of the movement.
        val sales = cashSalesSummary(s)
        Thread {
            var anyOk = false
            targets.forEach { p ->
                val img = runCatching { ReceiptRenderer.render(p.dotsWidth) { ReceiptLayout.drawCashSlip(it, s.invoiceName, s.invoiceBranchLine, kind, amount, breakdown, note, by, whenText, drawerAfter, sales) } }
                    .onFailure { it.printStackTrace() }.getOrNull()
                if (img != null && PrinterUtils.sendRasterPrintData(p.address, img)) anyOk = true
            }
            // Only failure is reported here, and callers show their own success message.
            if (!anyOk) showSnackBar("The $kind slip could not be printed. Check the bill printer.")
        }.start()
    }

    /** Re-print a cash-movement slip on demand. */
    fun reprintCashSlip(log: CashWithdrawalRecord) {
        // With limit 2, the text before the first separator becomes the note and the rest the
        // breakdown. A reason with no separator gives an empty breakdown.
        val parts = log.reason.split(" \u00b7 ", limit = 2)
        val note = parts.getOrElse(0) { "" }
        val breakdown = parts.getOrElse(1) { "" }
        // The slip shows the drawer balance at reprint time, not the balance after the original
        // movement.
        printCashSlip(if (log.isCashIn) "CASH IN" else "CASH OUT", log.amount, breakdown, note, log.withdrawnBy, log.timestamp, _uiState.value.cashInDrawer)
        // This message appears at once, before printing finishes, and a later failure message may
        // follow.
        showSnackBar("\uD83E\uDDFE Slip sent to the printer.")
    }

    private fun mailBossCashMovement(kind: String, amount: Double, breakdown: String, note: String, by: String, whenText: String) {
        val s = _uiState.value
        // One balance reading is shared by the slip and the email so both show the same figure.
        val drawerRem = s.cashInDrawer
        printCashSlip(kind, amount, breakdown, note, by, whenText, drawerRem)
        val amtStr = String.format(Locale.ENGLISH, "%.3f", amount)
        Thread {
            try {
                // Building the PDF happens on the background thread, and any exception from it or
                // from sending is caught below.
                val file = ReportExporter.exportCashMovementPdf(kind, amount, breakdown, note, by, whenText, drawerRem, s.invoiceName, s.invoiceBranchLine)
                val bodyText = "${s.invoiceName}\n${if (s.invoiceBranchLine.isNotBlank()) s.invoiceBranchLine + "\n" else ""}$kind: OMR $amtStr\nBy: $by\nNote: $note\nTime: $whenText\nCash in drawer now: OMR ${String.format(Locale.ENGLISH, "%.3f", drawerRem)}\n\nThe PDF is attached."
                // BossMail's result messages are shown through the snack bar callback.
                BossMail.sendPdf(s.savedEmail, s.invoiceName, "$kind OMR $amtStr", bodyText, file, mainCopyFor(s)) { msg -> showSnackBar(msg) }
            } catch (e: Exception) {
                // Failures are only written to HealthLog, and the user sees no message.
                HealthLog.error("Boss mail ($kind): ${e.message}")
            }
        }.start()
    }

}
