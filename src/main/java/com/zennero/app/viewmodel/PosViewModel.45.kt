/*
 * Runs the point-of-sale payment flow and a background loop that swaps cash and expense records
 * with a remote store. Payment calls check the license (and, for the printed path, the quickPay
 * permission) before touching the shared UI state. startRecordSync cancels any earlier loop and
 * reloads the applied record ids from config. It then runs one-time opening and migration steps.
 * After that it repeatedly flushes queued records, pulls newer ones from a per-email cursor,
 * merges them through applyRemoteCash or applyRemoteExpense, and saves the cursor.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.RecordSync
import com.zennero.app.data.SyncStatus
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.PaymentMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class PosViewModel : ViewModel() {

    fun openPaymentDialog() {
        if (licenseBlocks()) return
        // An empty cart shows a message and leaves the dialog hidden.
        if (_uiState.value.activeCart.isEmpty()) {
            showSnackBar("Active cart is empty!")
            return
        }
        _uiState.update { it.copy(paymentDialogVisible = true) }
    }

    fun closePaymentDialog() {
        _uiState.update { it.copy(paymentDialogVisible = false) }
    }

    fun completePayment(paymentMode: PaymentMode, amountPaid: Double) {
        // Both the license check and the quickPay permission must pass before anything changes.
        if (licenseBlocks() || denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) {
            showSnackBar("Active order is empty!")
            return
        }
        finalizePayment(paymentMode, true)
        // The snackbar text follows the current language, and any unmatched value falls back to
        // the English message.
        val lang = _uiState.value.currentLanguage
        val successMsg = when (lang) {
            "Bengali" -> "\u2705 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u09b8\u09ab\u09b2\u09ad\u09be\u09ac\u09c7 \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u09b9\u09df\u09c7\u099b\u09c7 \u0993 KOT \u09aa\u09cd\u09b0\u09bf\u09a8\u09cd\u099f \u09b9\u09df\u09c7\u099b\u09c7!"
            "Arabic" -> "\u2705 \u062a\u0645 \u062a\u0642\u062f\u064a\u0645 \u0627\u0644\u0637\u0644\u0628 \u0648\u0637\u0628\u0627\u0639\u0629 KOT \u0628\u0646\u062c\u0627\u062d!"
            else -> "\u2705 Order Placed & KOT Printed Successfully!"
        }
        showSnackBar(successMsg)
    }

    fun completePaymentWithoutPrinting(paymentMode: PaymentMode, amountPaid: Double) {
        // Only the license check applies here, and no snackbar follows.
        if (licenseBlocks()) return
        finalizePayment(paymentMode, false)
    }

    fun printKot() {
        printKotAndCashierCopy()
    }

    private fun startRecordSync(email: String) {
        // The old job is cancelled before the blank check, so a blank email stops syncing
        // altogether.
        recordSyncJob?.cancel()
        if (email.isBlank()) return
        syncCashSnapshot()
        appliedRecs.clear()
        (LocalStore.loadConfig()["appliedRecs"] ?: "").split(',')
            .filter { it.isNotBlank() }
            .forEach { appliedRecs.add(it) }
        // A conflated channel folds several kicks into one wake-up, and storing it in recordKick
        // lets other code trigger an early round.
        val kick = Channel<Unit>(Channel.CONFLATED)
        recordKick = kick
        val cursorKey = "recSince_" + email.trim().lowercase(Locale.ROOT)
        recordSyncJob = viewModelScope.launch(Dispatchers.IO) {
            sendCashOpeningOnce()
            migrateLocalExpensesOnce()
            while (true) {
                try {
                    FirebaseManager.backupToken { token ->
                        if (token == null) return@backupToken
                        RecordSync.flush(email, token)
                        SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
                        val since = LocalStore.loadConfig()[cursorKey]?.toLongOrNull() ?: 0L
                        val pulled = RecordSync.pull(email, token, since, listOf("cash", "expense"))
                            ?: return@backupToken
                        var appliedNew = false
                        for (rec in pulled.first) {
                            if (rec.kind == "cash") {
                                // add returns false for an id already applied. Each cash record
                                // therefore adds to the totals only once, even when the
                                // overlapping cursor pulls it again.
                                if (appliedRecs.add(rec.id)) {
                                    applyRemoteCash(rec)
                                    appliedNew = true
                                }
                                continue
                            }
                            if (rec.kind == "expense") {
                                applyRemoteExpense(rec)
                            }
                        }
                        // Keep only the most recent applied record ids.
                        while (appliedRecs.size > 3000) {
                            appliedRecs.remove(appliedRecs.first())
                        }
                        // The stored cursor lags the pulled one by 8 seconds.
                        val updates = mutableMapOf(cursorKey to maxOf(0L, pulled.second - 8000L).toString())
                        if (appliedNew) {
                            // The id list is written back only when a new cash record was applied.
                            updates["appliedRecs"] = appliedRecs.joinToString(",")
                        }
                        LocalStore.updateConfig(updates)
                    }
                } catch (_: Exception) { }
                // Wait for a kick, or poll again after the timeout.
                withTimeoutOrNull(8000L) { kick.receive() }
            }
        }
    }

    /** Queues this device's opening cash figures and logs once per branch. */
    private fun sendCashOpeningOnce() {
        val state = _uiState.value
        // The sent flag is kept per branch through cashSuffix.
        val sentKey = "cashOpeningSent" + cashSuffix(state.branchId)
        if (LocalStore.loadConfig()[sentKey] == "1") return
        // The flag is set before the zero check, so a session that starts empty never sends an
        // opening record later.
        LocalStore.updateConfig(mapOf(sentKey to "1"))
        if (state.totalCashCollected == 0.0 && state.totalCashIn == 0.0 &&
            state.totalCashWithdrawn == 0.0 && state.cashWithdrawalLogs.isEmpty()) return
        val at = System.currentTimeMillis()
        val data = JSONObject()
            .put("dev", deviceId)
            .put("opening", true)
            .put("dc", state.totalCashCollected)
            .put("di", state.totalCashIn)
            .put("do", state.totalCashWithdrawn)
        val logs = JSONArray()
        // At most 300 withdrawal logs go into the payload.
        state.cashWithdrawalLogs.take(300).forEach { cw ->
            logs.put(logJson(cw))
        }
        data.put("logs", logs)
        // The id depends only on device and branch, with a blank branch becoming "main", so a
        // device sends the same id for each branch.
        val id = "open_" + deviceId + "_" + state.branchId.ifBlank { "main" }
        RecordSync.enqueue(RecordSync.Rec("cash", id, state.branchId, at, false, data.toString()))
    }

    private fun applyRemoteCash(rec: RecordSync.Rec) {
        // Data that does not parse is ignored.
        val obj = try { JSONObject(rec.data) } catch (_: Exception) { return }
        // Records from this device or from another branch leave state unchanged.
        if (obj.optString("dev") == deviceId) return
        if (rec.branch != _uiState.value.branchId) return
        // An opening snapshot is applied only while this session has no cash activity yet.
        if (obj.optBoolean("opening")) {
            val cur = _uiState.value
            val sessionFresh = cur.totalCashCollected == 0.0 && cur.totalCashIn == 0.0 &&
                cur.totalCashWithdrawn == 0.0 && cur.cashWithdrawalLogs.isEmpty()
            if (!sessionFresh) return
        }
        // Remote log entries are rebuilt field by field, and a missing "logs" array gives an empty
        // list.
        val remoteLogs = obj.optJSONArray("logs")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                CashWithdrawalRecord(
                    it.optString("id"), it.optDouble("amount"), it.optString("reason"),
                    it.optString("by"), it.optString("at"), it.optBoolean("in"))
            }
        } ?: emptyList()
        _uiState.update { s ->
            val knownIds = s.cashWithdrawalLogs.map { it.id }.toHashSet()
            // Remote logs whose ids are not known yet go in front of the existing logs. The dc, do
            // and di amounts are added to the running totals, with 0.0 when a field is missing.
            val mergedLogs = remoteLogs.filter { it.id !in knownIds } + s.cashWithdrawalLogs
            s.copy(
                totalCashCollected = s.totalCashCollected + obj.optDouble("dc", 0.0),
                totalCashWithdrawn = s.totalCashWithdrawn + obj.optDouble("do", 0.0),
                totalCashIn = s.totalCashIn + obj.optDouble("di", 0.0),
                cashWithdrawalLogs = mergedLogs
            )
        }
        // The merged state is then snapshotted and persisted.
        syncCashSnapshot()
        persistCash()
    }

}
