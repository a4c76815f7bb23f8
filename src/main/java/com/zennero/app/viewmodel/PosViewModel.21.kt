/*
 * Keeps per-kitchen readiness of orders, waiter calls and late unpaid orders in the shared UI
 * state. Marking or unmarking a kitchen rewrites the order's statusText. The order is then pushed
 * remotely, and after that the whole order list is saved locally. Incoming calls for the active
 * member are checked against handledCalls, removed remotely and shown with an alert, a
 * notification and a repeated bell. Late orders are found by comparing createdAt with the start of
 * the business day.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.CallRecord
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.BusinessDay
import com.zennero.app.model.OrderRecord
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── Kitchen / waiter: piece-by-piece readiness for multi-kitchen orders ──
// An order is only "ready" when every kitchen with items on it has finished
// its part; until then its status lists the kitchens that are already done.

class PosViewModel : ViewModel() {

    private val READY_TEXT: String
    private val PARTLY_PREFIX: String
    /**
     * Ids of calls already acted on. add returns false for an id seen before, so a call listed
     * again never rings twice.
     */
    private val handledCalls = HashSet<String>()

    /** Marks the acting kitchen's part of an order as ready. */
    fun markKitchenReady(orderId: String) {
        val s = _uiState.value
        val order = s.ordersList.firstOrNull { it.id == orderId } ?: return
        // Paid orders keep their status.
        if (order.isPaid) return
        val actingKitchen = s.activeMember?.takeIf { it.role == StaffRole.KITCHEN }
        val orderKitchens = s.staffMembers.filter {
            it.role == StaffRole.KITCHEN && it.branchId == s.branchId && kitchenItemsFor(order, it, s).isNotEmpty()
        }
        // Joins the kitchens that doneCooks reports for this order with the acting kitchen's id.
        val done = doneCooks(order) + listOfNotNull(actingKitchen?.id)
        // Example: k1 and k2 have items and k1 marks, so done is {k1} and the order is only partly
        // ready. When k2 marks, done is {k1,k2} and the order is ready. If no kitchen has items,
        // all() is true.
        val allDone = (actingKitchen == null) || orderKitchens.all { it.id in done }
        // At most five ids are written, comma-joined after PARTLY_PREFIX.
        val newStatus = if (allDone) READY_TEXT else "$PARTLY_PREFIX${done.take(5).joinToString(",")}"
        val updated = order.copy(statusText = newStatus)
        _uiState.update { st -> st.copy(ordersList = st.ordersList.map { if (it.id == orderId) updated else it }) }
        pushOrderEverywhere(s.savedEmail, updated)
        // The list is read after the update, so the saved copy includes the new status.
        LocalPosStorage.saveOrders(s.savedEmail, _uiState.value.ordersList)
        val label = orderLabel(order)
        showSnackBar(if (allDone) "✅ $label is ready. ${order.servedBy.ifBlank { "The waiter" }} is told." else "✅ Your part of $label is ready. The waiter is told when the other kitchens finish too.")
    }

    /** Undo the mark — this kitchen is still preparing these items. */
    fun unmarkKitchenReady(orderId: String) {
        val s = _uiState.value
        val order = s.ordersList.firstOrNull { it.id == orderId } ?: return
        val mine = s.activeMember?.id
        // Drop this kitchen from the done set (or, if the order was fully
        // ready, count every other kitchen with items on it as done).
        val newDone: Set<String> =
            if (order.statusText == READY_TEXT)
                // A fully ready status holds no kitchen ids, so the set is rebuilt as every other
                // kitchen with items. Example: k1, k2 and k3 are ready and k2 unmarks, which
                // leaves {k1,k3}.
                s.staffMembers.filter {
                    it.role == StaffRole.KITCHEN && it.branchId == s.branchId && it.id != mine &&
                        kitchenItemsFor(order, it, s).isNotEmpty()
                }.map { it.id }.toSet()
            else doneCooks(order) - listOfNotNull(mine)
        // When no kitchen is left as done, the order goes back to the preparing status.
        val newStatus = if (newDone.isEmpty()) "Preparing KOT" else "$PARTLY_PREFIX${newDone.take(5).joinToString(",")}"
        val updated = order.copy(statusText = newStatus)
        _uiState.update { st -> st.copy(ordersList = st.ordersList.map { if (it.id == orderId) updated else it }) }
        pushOrderEverywhere(s.savedEmail, updated)
        LocalPosStorage.saveOrders(s.savedEmail, _uiState.value.ordersList)
    }

    fun dismissReadyAlerts() { _uiState.update { it.copy(readyAlerts = emptyList()) } }

    fun dismissReadyAlert(id: String) { _uiState.update { it.copy(readyAlerts = it.readyAlerts - id) } }

    /** Waiters on the current branch who can be called. */
    fun waitersToCall(s: PosUiState = _uiState.value): List<StaffMember> =
        s.staffMembers.filter { it.role == StaffRole.WAITER && it.branchId == s.branchId }

    fun callWaiter(m: StaffMember) {
        val s = _uiState.value
        // The id is "c_", then the time in base 36, then a random three-digit number.
        val id = "c_${System.currentTimeMillis().toString(36)}${(100..999).random()}"
        FirebaseManager.pushCall(s.savedEmail, tableStatusBranchKey(), id, m.id, m.name, s.activeStaff.name.ifBlank { "The counter" })
        showSnackBar("📣 Calling ${m.name}...")
    }

    /** Call on MY device → repeated bell + an alert + a system notification. */
    private fun handleCalls(list: List<CallRecord>) {
        val s = _uiState.value
        // With no active member, nothing is recorded, so the same calls can still be handled
        // later.
        val myId = s.activeMember?.id ?: return
        val now = System.currentTimeMillis()
        list.forEach { call ->
            if (call.to == myId && handledCalls.add(call.id)) {
                // Acknowledge by removing it, so it doesn't chime again
                FirebaseManager.removeCall(s.savedEmail, tableStatusBranchKey(), call.id)
                // Calls older than five minutes (300,000 ms) are still removed and recorded, but
                // raise no alert.
                if (now - call.at > 5 * 60_000L) return@forEach      // ignore stale calls
                val msg = "${call.from.ifBlank { "The counter" }} is calling you"
                _uiState.update { it.copy(callAlerts = it.callAlerts + msg) }
                PlatformHooks.notify?.invoke("📣 $msg", "Please come now")
                // Rings three times, 2.5 s apart. The coroutine is tied to viewModelScope.
                viewModelScope.launch { repeat(3) { ringBell(); delay(2_500) } }
            }
        }
    }

    fun dismissCallAlerts() { _uiState.update { it.copy(callAlerts = emptyList()) } }

    // ── Late unpaid orders ──────────────────────────────────────────────

    private val lateAfterMs: Long

    private fun startOfToday(): Long = BusinessDay.startOfToday()

    /**
     * Open orders placed before today, or open for longer than [lateAfterMs].
     * Works from the order's own timestamp.
     */
    fun lateUnpaidOrders(s: PosUiState = _uiState.value, now: Long = System.currentTimeMillis()): List<OrderRecord> {
        val startOfToday = startOfToday()
        return s.ordersList
            .filter { it.isOpen && it.createdAt > 0 && (it.createdAt < startOfToday || now - it.createdAt > lateAfterMs) }
            .sortedBy { it.createdAt }
    }

}
