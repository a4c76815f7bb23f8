/*
 * Keeps the store's cash expenses in step with the cash drawer, local storage and record sync.
 * Adding or deleting an expense changes the expense flow, persists it, queues a sync record, adds
 * a drawer log entry and updates the totals, saves the drawer and then starts the sync. Expenses
 * from other devices arrive through applyRemoteExpense, where the version `v` decides which copy
 * wins. A one-time migration pulls expenses from the old config blob, and printExpenses renders
 * and sends a report on a background thread.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.LocalStore
import com.zennero.app.data.RecordSync
import com.zennero.app.data.StoreExpense
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class PosViewModel : ViewModel() {

    // Records a cash expense paid from the drawer. Returns an error message, or null on success.
    fun addStoreExpense(title: String, amount: Double, billRef: String): String? {
        // Both checks return before any state changes, so rejected input leaves the list, drawer
        // and sync queue untouched; an amount of 0.0 or less is rejected.
        if (title.isBlank()) return "Please write what the money was spent on."
        if (amount <= 0.0) return "Please enter the amount."
        val st = _uiState.value
        // This one timestamp is both the id suffix and the record version `v` that
        // applyRemoteExpense compares.
        val nowV = System.currentTimeMillis()
        val staffName = st.activeStaff.name.ifBlank { "Store Owner" }
        val exp = StoreExpense(
            "exp_" + getDeviceId() + "_" + nowV,
            title.trim(),
            amount,
            billRef.trim().ifBlank { "CASH-BILL" },
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date(BusinessDay.startOfToday())),
            staffName,
            st.branchId,
            nowV
        )
        _storeExpenses.update { it + exp }
        persistExpenses()
        RecordSync.enqueue(expenseRecord(exp, false))
        val payoutEntry = CashWithdrawalRecord(
            id = "ex_" + nowV,
            amount = amount,
            purpose = "Expense: ${exp.title} · Ref ${exp.billRef}",
            userName = staffName,
            timestamp = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date()),
            isCashIn = false
        )
        // An expense counts as cash withdrawn, and its log entry goes at the front so the newest
        // entry comes first.
        _uiState.update { s ->
            s.copy(totalCashWithdrawn = s.totalCashWithdrawn + amount, cashWithdrawalLogs = listOf(payoutEntry) + s.cashWithdrawalLogs)
        }
        saveCashDrawer()
        kickRecordSync()
        val amountText = String.format(Locale.ENGLISH, "%.3f", amount)
        val drawerText = String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer)
        showSnackBar("🧾 Expense OMR $amountText recorded. Cash in Drawer: OMR $drawerText")
        return null
    }

    // Removes a cash expense. The removal is synced as a deleted record and shows up
    // in the drawer as a cash-in entry (the money is back in the drawer).
    fun deleteStoreExpense(id: String) {
        // An unknown id does nothing: no sync record and no drawer entry are created.
        val exp = _storeExpenses.value.firstOrNull { it.id == id } ?: return
        val nowV = System.currentTimeMillis()
        _storeExpenses.update { list -> list.filter { it.id != id } }
        persistExpenses()
        // The deleted record is stamped with the current time so it outranks older copies under
        // the version check in applyRemoteExpense.
        RecordSync.enqueue(expenseRecord(exp.copy(v = nowV), deleted = true))
        val staffName = _uiState.value.activeStaff.name.ifBlank { "Store Owner" }
        val refundEntry = CashWithdrawalRecord(
            id = "exr_" + nowV,
            amount = exp.amount,
            purpose = "Expense removed: ${exp.title}",
            userName = staffName,
            timestamp = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date()),
            isCashIn = true
        )
        // The removal is booked as cash in rather than taken off totalCashWithdrawn, so both
        // totals grow: adding 5.000 and then deleting it leaves withdrawn +5.000 and cash in
        // +5.000.
        _uiState.update { s ->
            s.copy(totalCashIn = s.totalCashIn + exp.amount, cashWithdrawalLogs = listOf(refundEntry) + s.cashWithdrawalLogs)
        }
        saveCashDrawer()
        kickRecordSync()
    }

    // Applies an expense record received through record sync. A `deleted` record removes
    // the expense from the list.
    private fun applyRemoteExpense(rec: RecordSync.Rec) {
        // A record whose data fails to parse is dropped without any message.
        val remote = try { StoreExpense.fromJson(JSONObject(rec.data)) } catch (e: Exception) { return }
        val local = _storeExpenses.value.firstOrNull { it.id == remote.id }
        // Equal versions let the remote copy win: local v 200 against remote 150 keeps the local
        // copy, while remote 200 replaces it.
        if (local != null && local.v > rec.v) return // our copy is newer — don't let it be undone
        // Filtering out the id and then appending either replaces the expense or removes it; a
        // deleted record for an unknown id changes nothing.
        _storeExpenses.update { list -> list.filterNot { it.id == remote.id } + (if (rec.deleted) emptyList() else listOf(remote)) }
        persistExpenses()
    }

    // One-time import of expenses saved in the old local config blob: tag them with the
    // current branch and queue each one for record sync.
    private fun migrateLocalExpensesOnce() {
        val st = _uiState.value
        val key = "expensesMigrated" + cashSuffix(st.branchId)
        val prefs = LocalStore.loadConfig()
        // The flag is written before the blob is read, so the import runs at most once per branch
        // even if parsing fails.
        if (prefs[key] == "1") return
        LocalStore.updateConfig(mapOf(key to "1"))
        // A blank branch reads the unsuffixed key.
        val blobKey = if (st.branchId.isBlank()) "storeExpenses" else "storeExpenses_" + st.branchId
        val legacy = try {
            val arr = JSONArray((prefs[blobKey] ?: "[]").ifBlank { "[]" })
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o ->
                StoreExpense(o.optString("id"), o.optString("title"), o.optDouble("amount", 0.0), o.optString("billRef"), o.optString("date"), "", st.branchId, System.currentTimeMillis())
            } }
        } catch (e: Exception) { emptyList() }
        val have = _storeExpenses.value.map { it.id }.toSet()
        // Ids already in the list and blank ids are skipped, so a rerun cannot duplicate entries.
        val fresh = legacy.filter { it.id !in have && it.id.isNotBlank() }
        if (fresh.isNotEmpty()) {
            _storeExpenses.update { it + fresh }
            persistExpenses()
            for (e in fresh) RecordSync.enqueue(expenseRecord(e, false))
        }
    }

    // Prints an expenses report to the Main Cash Printers, or to the first printer
    // when none is marked as one.
    fun printExpenses(label: String, only: List<StoreExpense>? = null) {
        val st = _uiState.value
        // A list passed in `only` is used as given, without the branch filter.
        val list = (only ?: _storeExpenses.value.filter { it.branch == st.branchId })
            .sortedBy { it.date }
        val allPrinters = st.printersList
        // With three printers and none marked, only the first gets the report.
        val targets = allPrinters.filter { it.isMainCashPrinter }.ifEmpty { allPrinters.take(1) }
        if (targets.isEmpty()) { showSnackBar("No printer is set up."); return }
        val rows = list.map { ReceiptLayout.ExpenseLine(it.date, it.title, it.billRef, it.by, it.amount) }
        // Rendering and sending run on a new thread and use the state captured in `st` at the time
        // of the call.
        Thread {
            var any = false
            for (cfg in targets) {
                val img = try {
                    ReceiptRenderer.render(cfg.dotsWidth) { c ->
                        ReceiptLayout.drawExpensesReport(
                            c, st.invoiceName, st.invoiceBranchLine, label, rows,
                            st.cashInDrawer, st.activeStaff.name
                        )
                    }
                } catch (e: Throwable) { e.printStackTrace(); null } ?: continue
                if (PrinterUtils.sendRasterPrintData(cfg.address, img)) any = true
            }
            // The success message appears when at least one printer accepted the data.
            showSnackBar(if (any) "🧾 Expenses report sent to the printer." else "No printer answered. Check the bill printer.")
        }.start()
    }

}
