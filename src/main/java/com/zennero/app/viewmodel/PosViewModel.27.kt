/*
 * Runs the point-of-sale cart and table workflow on a single `_uiState` flow, which each action
 * replaces by copying the whole state inside `update`. Actions on lines that were already sent are
 * gated by `denied` and `holdForCancelApproval`. A held action is stored in `pendingCancel` and is
 * replayed by `approveCancel` once a manager-level PIN is accepted. Clearing or setting aside a
 * bill moves its lines into table orders or parked bills. The freeing helpers then return idle
 * occupied tables to available.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.StaffRole
import com.zennero.app.model.OrderItem
import com.zennero.app.model.ParkedBill
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /** True only while an approved cancel action is running. */
    private var cancelApproved = false

    /** The cancel action waiting for manager approval. */
    private var pendingCancel: (() -> Unit)? = null

    /** Accepts [pin] if it is the device PIN, the branch PIN on a branch device,
     *  or the PIN of a manager of this branch (or of no branch). On success the
     *  waiting cancel action runs with approval. */
    fun approveCancel(pin: String): Boolean {
        // The state is read once, so every PIN check in this call uses the same branch and staff
        // list.
        val state = _uiState.value
        val entered = pin.trim()
        if (entered.isEmpty()) return false
        // A manager whose branchId is blank is accepted on any branch.
        val authorized = entered == state.savedPin ||
            (state.isBranchDevice && state.currentBranch?.pin == entered) ||
            state.staffMembers.any { member ->
                member.role == StaffRole.MANAGER && member.pin == entered &&
                    (member.branchId == state.branchId || member.branchId.isBlank())
            }
        if (!authorized) return false
        // The action is taken and `pendingCancel` is cleared before it runs, so the held action
        // runs once only, even if it triggers another approval prompt.
        val action = pendingCancel
        pendingCancel = null
        _uiState.update { it.copy(showCancelApproval = false) }
        cancelApproved = true
        // `cancelApproved` is true only for the length of the replayed call, and `finally` resets
        // it even if the action throws.
        try {
            action?.invoke()
        } finally {
            cancelApproved = false
        }
        return true
    }

    fun dismissCancelApproval() {
        pendingCancel = null
        _uiState.update { it.copy(showCancelApproval = false) }
    }

    /** Remove a line. Lines already sent need the returnItems permission and
     *  manager approval before they can be removed. */
    fun removeFromCart(orderItem: OrderItem) {
        // A line with quantity 0 or below, such as a refund row, or a line with nothing sent skips
        // both checks and is removed at once.
        if (orderItem.quantity > 0 && sentUnitsOf(orderItem) > 0 &&
            denied(_uiState.value.perms.returnItems)) return
        // When approval is needed, the lambda re-enters this method later, and the same checks run
        // again.
        if (orderItem.quantity > 0 && sentUnitsOf(orderItem) > 0 &&
            holdForCancelApproval { removeFromCart(orderItem) }) return
        _uiState.update { st ->
            val newCart = st.activeCart.filter { it.uid != orderItem.uid }
            st.withCart(newCart)
        }
    }

    /** Return up to [qty] units of an already-sent cart line. The returned
     *  units go into one negative refund row per menu item, capped by what was
     *  sent. Needs the returnItems permission and manager approval. */
    fun returnItem(orderItem: OrderItem, qty: Int) {
        if (denied(_uiState.value.perms.returnItems) ||
            holdForCancelApproval { returnItem(orderItem, qty) }) return
        _uiState.update { st ->
            val line = st.activeCart.find { it.uid == orderItem.uid && it.quantity > 0 } ?: return@update st
            val sent = sentUnitsOf(line)
            // Match by menu item, not line uid, so all returns of one item
            // merge into a single refund row.
            val ret = st.activeCart.firstOrNull { it.menuItem.id == line.menuItem.id && it.quantity < 0 }
            val returned = if (ret != null) -ret.quantity else 0
            val allSent = st.sentUnits()[line.menuItem.name.lowercase()] ?: 0
            // For example, with 3 units sent, 1 already returned, 3 sent in total under the
            // lowercase name, and qty 5, take = min(5, min(3, 3 − 1)) = 2, so the refund row
            // becomes −3.
            val take = minOf(qty, minOf(sent, allSent - returned))
            if (take <= 0) return@update st
            // The existing refund row's uid is reused so the merged row keeps its identity. A new
            // uid is only drawn for an item's first return.
            val negative = OrderItem(line.menuItem, -(returned + take), uid = ret?.uid ?: OrderItem.nextUid())
            // The old refund row is dropped from its position. The new one is placed directly
            // after the source line, whose quantity is set to the sent count.
            val without = st.activeCart.filter { it.uid != ret?.uid }
            val withRet = buildList {
                for (it in without) {
                    if (it.uid == line.uid) { add(it.copy(quantity = sent)); add(negative) } else add(it)
                }
            }
            st.withCart(withRet)
        }
        showSnackBar("${orderItem.menuItem.name} returned")
    }

    /** Empty cart, no held table order and no pending order: turn an occupied
     *  table back to available and select the freed table. */
    private fun freeingTableIfIdle(state: PosUiState, tableId: String): PosUiState {
        // Any failed condition returns the input state unchanged: table missing, not occupied,
        // cart non-empty, a held order id, or a pending order.
        val idle = state.tables.firstOrNull { it.id == tableId }
        if (idle == null || idle.status != TableStatus.OCCUPIED || state.activeCart.isNotEmpty() ||
            state.tableOrderIds[tableId] != null || pendingOrderFor(idle, state) != null) return state
        val freed = state.tables.map {
            if (it.id == tableId) {
                it.copy(status = TableStatus.AVAILABLE, guestCount = 0, currentOrderId = null)
            } else it
        }
        // The selected table is replaced by the freed copy so the selection shows the new status.
        // When the table is not found, the old selection is kept.
        return state.copy(tables = freed,
            selectedTable = freed.find { it.id == tableId } ?: state.selectedTable)
    }

    /** Like [freeingTableIfIdle] but frees the table even while the cart still
     *  has lines, and leaves the selected table as it is. */
    private fun freeingTableIfIdleKeepingCart(state: PosUiState, tableId: String): PosUiState {
        // This applies the same idle checks as `freeingTableIfIdle`, except for the cart check.
        val idle = state.tables.firstOrNull { it.id == tableId }
        if (idle == null || idle.status != TableStatus.OCCUPIED ||
            state.tableOrderIds[tableId] != null ||
            pendingOrderFor(idle, state) != null) return state
        val freed = state.tables.map {
            if (it.id == tableId) {
                it.copy(status = TableStatus.AVAILABLE, guestCount = 0, currentOrderId = null)
            } else it
        }
        return state.copy(tables = freed)
    }

    fun clearActiveCart() {
        // The table id is captured before `update`, because the copy below clears the selection.
        val supersededAttemptTableId = _uiState.value.selectedTable?.id
        reportQrChanges(supersededAttemptTableId, emptyList())
        _uiState.update { state ->
            var cleared = state.copy(
                activeCart = emptyList(),
                activeEditingOrderId = null,
                isCarDelivery = false,
                carNumber = "",
                carMobile = "",
                discountAmount = 0.0,
                discountPercentage = 0.0,
                selectedCustomerId = null,
            )
            // The selected table's queued lines are emptied first, so that `freeingTableIfIdle`
            // can treat it as idle.
            if (supersededAttemptTableId != null) {
                val queued = state.tableOrders.toMutableMap()
                queued[supersededAttemptTableId] = emptyList()
                cleared = freeingTableIfIdle(
                    cleared.copy(tableOrders = queued),
                    supersededAttemptTableId
                )
            }
            // The selection is cleared before the sweep, because the cart is already empty at this
            // point.
            cleared = cleared.copy(selectedTable = null)
            // Free every occupied table that has no held order left.
            cleared.tables.filter { it.status == TableStatus.OCCUPIED }.forEach { table ->
                val held = cleared.tableOrders[table.id]
                // A table is only considered for freeing when it has no queued lines, or when its
                // entry is absent.
                if (held.isNullOrEmpty()) {
                    cleared = freeingTableIfIdle(cleared, table.id)
                }
            }
            // `freeingTableIfIdle` selects each table it frees, so the selection is cleared again
            // at the end.
            cleared.copy(selectedTable = null)
        }
        showSnackBar("Bill cleared")
    }

    /** Set the current bill aside and start a fresh one. A table bill stays
     *  with its table; a bill without a table is parked. */
    fun nextBill() {
        val state = _uiState.value
        // A bill counts as empty only when it has no lines, no table and no order being edited. In
        // that case, nothing is set aside.
        if (state.activeCart.isEmpty() && state.selectedTable == null &&
            state.activeEditingOrderId == null) {
            showSnackBar("This bill is empty already")
            return
        }
        _uiState.update { before -> withBillAside(before) }
        val parked = _uiState.value.pendingBillCount
        showSnackBar(if (parked > 0) "New bill ready · $parked pending" else "New bill ready")
    }

    /** Moves the active bill out of the way: a table's lines go to its table
     *  order, a bill without a table is parked, and a fresh bill is left. */
    private fun withBillAside(state: PosUiState): PosUiState {
        val held = state.selectedTable
        var parked = state.parkedBills
        if (held == null && state.activeCart.isNotEmpty()) {
            // The parked id comes from `System.nanoTime()`. The last argument records the
            // wall-clock time at which the bill was parked.
            parked = parked + ParkedBill("PK-${System.nanoTime()}",
                state.activeCart, state.activeEditingOrderId,
                state.isCarDelivery, state.carNumber,
                state.carMobile, state.discountAmount,
                state.discountPercentage,
                state.selectedCustomerId,
                System.currentTimeMillis())
        }
        var next = state.copy(
            selectedTable = null,
            tableOrders = if (held != null && state.activeCart.isNotEmpty()) {
                // The table's lines replace any lines already stored for that table, rather than
                // being added to them.
                state.tableOrders + (held.id to state.activeCart)
            } else state.tableOrders,
            activeCart = emptyList(),
            activeEditingOrderId = null,
            isCarDelivery = false,
            carNumber = "", carMobile = "",
            discountAmount = 0.0, discountPercentage = 0.0,
            selectedCustomerId = null,
            parkedBills = parked,
        )
        // A table selected with an empty cart is released here, if it is idle. This is checked
        // against `next`, where the cart is already empty.
        if (held != null && state.activeCart.isEmpty()) {
            next = freeingTableIfIdle(next, held.id)
        }
        return next
    }

}
