/*
 * Holds the POS screen state and writes each setting change to LocalStore config before pushing it
 * to the cloud. Cash drawer totals are stored per branch under suffixed config keys. After each
 * drawer change, the difference from a shared snapshot is queued as a "cash" record in RecordSync,
 * and a channel signal wakes the record sync loop. A separate background loop tries every 20
 * seconds to deliver pending orders using a backup token. The snapshot, the jobs and the expense
 * flow live in RecState and CashSnapState rather than in the instance, so every instance shares
 * them.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.AppPaths
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.RecordSync
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StoreExpense
import com.zennero.app.data.SyncStatus
import com.zennero.app.model.CashWithdrawalRecord
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PosViewModel : ViewModel() {


    fun setTablesOnDashboard(enabled: Boolean) {
        _uiState.update { it.copy(tablesOnDashboard = enabled) }
        LocalStore.updateConfig(mapOf("tablesOnDashboard" to enabled.toString()))
        syncSettingsToCloud()
    }

    fun setPayButtonVisible(key: String, visible: Boolean) {
        // The set is copied so the value already in the state is replaced, not changed in place.
        // It is saved as one comma-joined string.
        val h = _uiState.value.hiddenPayButtons.toMutableSet()
        if (visible) h.remove(key) else h.add(key)
        _uiState.update { it.copy(hiddenPayButtons = h) }
        LocalStore.updateConfig(mapOf("hiddenPayButtons" to h.joinToString(",")))
        syncSettingsToCloud()
    }

    fun setWhatsappCountryCode(code: String) {
        // Only digits are kept, and at most four of them: "+44 1234" becomes "4412".
        val cc = code.filter { it.isDigit() }.take(4)
        _uiState.update { it.copy(whatsappCountryCode = cc) }
        LocalStore.updateConfig(mapOf("whatsappCountryCode" to cc))
        syncSettingsToCloud()
    }

    /**
     * A blank branch uses the bare keys, such as "cashCollected", while branch "b2" uses
     * "cashCollected_b2".
     */
    private fun cashSuffix(branchId: String): String = if (branchId.isBlank()) "" else "_$branchId"

    /**
     * Missing or unparsable totals load as 0.0. The snapshot is then reset to the loaded values,
     * so loading never counts as a change to send.
     */
    internal fun loadCashDrawer(branchId: String) {
        val c = LocalStore.loadConfig(); val s = cashSuffix(branchId)
        _uiState.update {
            it.copy(
                totalCashCollected = c["cashCollected$s"]?.toDoubleOrNull() ?: 0.0,
                totalCashWithdrawn = c["cashWithdrawn$s"]?.toDoubleOrNull() ?: 0.0,
                totalCashIn = c["cashIn$s"]?.toDoubleOrNull() ?: 0.0,
                cashWithdrawalLogs = SettingsCodec.decodeWithdrawals(c["cashWithdrawals$s"])
            )
        }
        syncCashSnapshot()
    }

    // Stamp reference for a new bill: "today's date at the current time" by default,
    // or the date override (if set) with the current clock time applied.
    private fun billStamp(): Long {
        // Example: with the override at the start of some day and the clock at 14:05:30, the
        // result is that day at 14:05:30. Milliseconds stay as they were in the override.
        val now = System.currentTimeMillis()
        val ov = _uiState.value.billDateOverride ?: return now
        val od = Calendar.getInstance().apply { timeInMillis = ov }
        val nw = Calendar.getInstance()
        od.set(Calendar.HOUR_OF_DAY, nw.get(Calendar.HOUR_OF_DAY))
        od.set(Calendar.MINUTE, nw.get(Calendar.MINUTE))
        od.set(Calendar.SECOND, nw.get(Calendar.SECOND))
        return od.timeInMillis
    }
    fun setBillDate(dayStartMillis: Long?) {
        _uiState.update { it.copy(billDateOverride = dayStartMillis) }
        // Clearing the override writes "0", not an empty value.
        LocalStore.updateConfig(mapOf("billDateOverride" to (dayStartMillis ?: 0L).toString()))
    }

    /// Persist the drawer totals and publish the change since the last snapshot.
    private fun saveCashDrawer() { persistCash(); emitCashChange() }
    /**
     * All four drawer keys are written in one call, using the current branch's suffix.
     */
    private fun persistCash() {
        val s = _uiState.value
        LocalStore.updateConfig(mapOf(
            "cashCollected${cashSuffix(s.branchId)}" to s.totalCashCollected.toString(),
            "cashWithdrawn${cashSuffix(s.branchId)}" to s.totalCashWithdrawn.toString(),
            "cashIn${cashSuffix(s.branchId)}" to s.totalCashIn.toString(),
            "cashWithdrawals${cashSuffix(s.branchId)}" to SettingsCodec.encodeWithdrawals(s.cashWithdrawalLogs)))
    }

    // ===== Client change tracking (last applied cloud/local snapshot) =====
    private val deviceId: String
        get() = RecState.deviceId
    /**
     * The order is [collected, cashIn, withdrawn], as set in syncCashSnapshot and read by
     * emitCashChange.
     */
    private var cashSnap: DoubleArray
        get() = CashSnapState.snap
        set(v) {
            CashSnapState.snap = v
        }
    private val cashSnapLogIds: HashSet<String>
        get() = CashSnapState.logIds
    private val appliedRecs: LinkedHashSet<String>
        get() = RecState.appliedRecs
    private var recordSyncJob: Job?
        get() = RecState.recordSyncJob
        set(v) {
            RecState.recordSyncJob = v
        }

    private fun syncCashSnapshot() {
        val s = _uiState.value
        cashSnap = doubleArrayOf(s.totalCashCollected, s.totalCashIn, s.totalCashWithdrawn)
        cashSnapLogIds.clear(); s.cashWithdrawalLogs.forEach { cashSnapLogIds.add(it.id) }
    }

    private fun logJson(l: CashWithdrawalRecord) = JSONObject()
        .put("id", l.id).put("amount", l.amount).put("reason", l.reason)
        .put("by", l.withdrawnBy).put("at", l.timestamp).put("in", l.isCashIn)

    /**
     * Only deltas are sent. With a snapshot of collected 100 and a current value of 150, dc is 50.
     * Differences below 0.0005 count as unchanged.
     */
    private fun emitCashChange() {
        val s = _uiState.value
        // An empty/uninitialized drawer (e.g. before first load) is only baselined, never pushed.
        if (s.totalCashCollected == 0.0 && s.totalCashIn == 0.0 && s.totalCashWithdrawn == 0.0 && s.cashWithdrawalLogs.isEmpty()) { syncCashSnapshot(); return }
        val dc = s.totalCashCollected - cashSnap[0]
        val di = s.totalCashIn - cashSnap[1]
        val dw = s.totalCashWithdrawn - cashSnap[2]
        val newLogs = s.cashWithdrawalLogs.filterNot { it.id in cashSnapLogIds }
        if (kotlin.math.abs(dc) < 0.0005 && kotlin.math.abs(di) < 0.0005 && kotlin.math.abs(dw) < 0.0005 && newLogs.isEmpty()) return
        // The snapshot advances before the account check, so a change made without an account is
        // never sent later.
        syncCashSnapshot()
        // No account: the change is only baselined, nothing is queued.
        if (s.savedEmail.isBlank()) return
        val ts = System.currentTimeMillis()
        val payload = JSONObject().put("dev", deviceId).put("dc", dc).put("di", di).put("do", dw)
            .put("logs", JSONArray().also { a -> newLogs.forEach { a.put(logJson(it)) } })
        // The id joins the device, the millisecond and a random three-digit number, so two records
        // from one device rarely clash.
        RecordSync.enqueue(RecordSync.Rec("cash", "c_${deviceId}_${ts}_${(100..999).random()}", s.branchId, ts, deleted = false, json = payload.toString()))
        kickRecordSync()
    }

    private var orderDeliveryJob: Job?
        get() = RecState.orderDeliveryJob
        set(v) {
            RecState.orderDeliveryJob = v
        }

    /**
     * Any running loop is cancelled first, so at most one runs. A blank email just stops delivery.
     */
    private fun startOrderDelivery(email: String) {
        orderDeliveryJob?.cancel()
        if (email.isBlank()) return
        orderDeliveryJob = viewModelScope.launch(Dispatchers.IO) {
            var i = 0
            while (true) {
                try {
                    // The platform label depends only on whether AppPaths.dataRoot is set.
                    val platform = if (AppPaths.dataRoot != null) "android" else "pc"
                    val pending = PendingOrders.all()
                    // Every 15th pass runs even when no orders are pending.
                    val periodic = i % 15 == 0
                    if (pending.isNotEmpty() || periodic) {
                        // With no token the pass does nothing. Delivery runs in its own coroutine,
                        // so the loop does not wait for it. It gets the pending list read in this
                        // pass.
                        FirebaseManager.backupToken { token ->
                            if (token == null) return@backupToken
                            viewModelScope.launch(Dispatchers.IO) {
                                deliverPendingOrders(pending, periodic, email, token, platform)
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                // The status count is refreshed on every pass, even after an exception cut the
                // pass short.
                SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
                i++
                delay(20000L)
            }
        }
    }

    private var recordKick: Channel<Unit>?
        get() = RecState.recordKick
        set(v) {
            RecState.recordKick = v
        }

    /**
     * trySend does not suspend. If no channel is set, the call does nothing.
     */
    private fun kickRecordSync() {
        recordKick?.trySend(Unit)
    }

    /**
     * Both properties return the same flow, so writes through the private one are seen by
     * collectors of the public one.
     */
    private val _storeExpenses: MutableStateFlow<List<StoreExpense>>
        get() = RecState.expenses
    val storeExpenses: StateFlow<List<StoreExpense>>
        get() = RecState.expenses

    /**
     * The whole list is re-encoded and stored under one key on every save.
     */
    private fun persistExpenses() {
        LocalStore.updateConfig(mapOf("storeExpensesV2" to StoreExpense.encodeList(_storeExpenses.value)))
    }

    /**
     * Expenses become records of kind "expense" keyed by the expense id. The value v goes where
     * cash records put their timestamp, and deletion travels as a flag on the record.
     */
    private fun expenseRecord(e: StoreExpense, deleted: Boolean): RecordSync.Rec =
        RecordSync.Rec("expense", e.id, e.branch, e.v, deleted, e.toJson().toString())
}
