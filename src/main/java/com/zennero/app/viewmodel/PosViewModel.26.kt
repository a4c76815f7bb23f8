/*
 * Builds and edits the active cart in the UI state and keeps the selected table's saved cart in
 * step with it. It also works out how many units of each item were already sent or returned on the
 * current order. sentAndReturned reads that order's rows and memoizes the tallies in sentCache,
 * and sentUnitsOf, returnableUnitsOf, canUndoReturn and updateCartQuantity all build on those
 * tallies. When a cut would go below the sent units, updateCartQuantity passes it to returnItem
 * instead. holdForCancelApproval parks one cancel action and raises the cancelPending flag.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderItemRecord
import java.util.Locale
import kotlinx.coroutines.flow.update

// Part of the PosViewModel class: cart building and editing, the sent and returned
// unit tallies for an order, and the cancel approval hold.
// Members used here but declared elsewhere in the class:
//   val _uiState: MutableStateFlow<PosUiState>
//   private fun licenseBlocks(): Boolean
//   private fun pendingOrderFor(table: RestaurantTable, state: PosUiState): OrderRecord?
//   fun returnItem(orderItem: OrderItem, qty: Int)
//   private fun freeingTableIfIdle(state: PosUiState, tableId: String): PosUiState
//   fun showSnackBar(msg: String)
//   private class SentCache
class PosViewModel : ViewModel() {

    /**
     * When true, holdForCancelApproval lets every action run without a hold.
     */
    private var cancelApproved: Boolean = false
    /**
     * Only one action is held at a time, and a new hold replaces the earlier one.
     */
    private var pendingCancel: (() -> Unit)? = null
    /**
     * Marked volatile so a tally written on one thread is seen by the next reader on another
     * thread.
     */
    @Volatile private var sentCache: SentCache? = null

    /** Rebuilds cart lines from order rows, matching menu items by name and keeping
     *  the row's unit price; unknown names become a custom item. */
    private fun cartFromRecords(records: List<OrderItemRecord>, menu: List<MenuItem>): List<OrderItem> =
        records.map { r ->
            val mi = menu.find { it.name.equals(r.name, true) }?.let {
                // The row's price wins only when it is positive and differs from the menu price: a
                // menu price of 5.0 and a row price of 4.5 give a copy at 4.5, while a row price
                // of 0 keeps 5.0. An unmatched name gets an id built from the name's hash, so the
                // same name always gets the same id.
                if (r.unitPrice > 0 && r.unitPrice != it.price) it.copy(price = r.unitPrice) else it
            } ?: MenuItem(
                id = "m_${r.name.hashCode()}", name = r.name, categoryId = "cat_app",
                price = r.unitPrice, description = "Custom ordered item"
            )
            OrderItem(mi, r.quantity, r.notes)
        }

    /** Shows the denial prompt and returns true when blocked. */
    private fun denied(allowed: Boolean): Boolean =
        if (!allowed) { showSnackBar("🔒 You don't have permission for this. Ask the owner or manager."); true } else false

    /** An order already sent: one being edited, or one with sent units. */
    private fun isSentOrder(state: PosUiState): Boolean =
        state.activeEditingOrderId != null || sentUnits(state).isNotEmpty()

    /** Applies the active item discount (percent) to an item's price, rounded to
     *  three decimals. The discount key is the id before any "::" suffix. */
    private fun discounted(item: MenuItem): MenuItem {
        // Variant ids share the base id's discount, and an item with no discount entry is returned
        // unchanged.
        val pct = _uiState.value.activeItemDiscounts[item.id.substringBefore("::")] ?: return item
        // For example, a price of 9.99 with 33 percent off gives 6.6933, then 6693.3 after
        // multiplying by 1000, which rounds to 6693 and ends as 6.693.
        return item.copy(price = Math.round(item.price * (1 - pct / 100.0) * 1000.0) / 1000.0)
    }

    fun addToCart(itemIn: MenuItem) {
        val item = discounted(itemIn)
        if (licenseBlocks()) return
        // Only an order that was already sent needs the editOrders permission, so a fresh order
        // skips this check.
        if (isSentOrder(_uiState.value) && denied(_uiState.value.perms.editOrders)) return
        // A car delivery is never stored against the selected table.
        val tableRef = _uiState.value.selectedTable?.takeIf { !_uiState.value.isCarDelivery }
        _uiState.update { state ->
            // A new unit goes right after the last positive line of the same item,
            // or at the end of the cart when there is none.
            val at = state.activeCart.indexOfLast {
                // Return lines are skipped. Adding A to the cart [A(2), B(1)] gives [A(2), A(1),
                // B(1)], because each added unit becomes its own line.
                it.menuItem.id == item.id && it.quantity > 0
            }
            val updated = if (at >= 0)
                state.activeCart.toMutableList().apply {
                    add(at + 1, OrderItem(menuItem = item, quantity = 1))
                }
            else state.activeCart + OrderItem(menuItem = item, quantity = 1)
            if (tableRef != null) {
                // The table is re-read from the current list so that selectedTable is not left
                // stale.
                val freshTable = state.tables.find { it.id == tableRef.id } ?: tableRef
                val newMap = state.tableOrders.toMutableMap().apply { put(tableRef.id, updated) }
                state.copy(tables = state.tables, selectedTable = freshTable,
                    tableOrders = newMap, activeCart = updated)
            } else state.copy(activeCart = updated)
        }
    }

    /** Sent-unit and saved-return tallies (lowercased name → units) for the current
     *  order, memoized on their inputs. */
    private fun sentUnits(state: PosUiState): Map<String, Int> = sentAndReturned(state).first
    private fun savedReturns(state: PosUiState): Map<String, Int> = sentAndReturned(state).second

    private fun sentAndReturned(state: PosUiState): Pair<Map<String, Int>, Map<String, Int>> {
        // The order being edited comes first; otherwise the table's own order id is used.
        val tableOrder = state.activeEditingOrderId
            ?: state.selectedTable?.id?.let { state.tableOrderIds[it] }

        val hit = sentCache
        // The orders list is compared by reference, so any new list instance forces a new count.
        if (hit != null && hit.orders === state.ordersList &&
            hit.editingId == state.activeEditingOrderId &&
            hit.tableId == state.selectedTable?.id &&
            hit.orderId == tableOrder &&
            hit.branchId == state.branchId) return hit.result

        val ref = state.ordersList.find { it.id == tableOrder }
            ?: state.selectedTable?.let { pendingOrderFor(it, state) }
        val rows = ref?.itemsList ?: emptyList()
        // With rows Soup 2, soup 1 and Soup -1, the result is sent {soup: 3} and saved {soup: 1}.
        val sent = rows.filter { it.quantity > 0 }
            .groupBy { it.name.lowercase(Locale.ROOT) }
            .mapValues { (_, r) -> r.sumOf { it.quantity } }
        val saved = rows.filter { it.quantity < 0 }
            .groupBy { it.name.lowercase(Locale.ROOT) }
            .mapValues { (_, r) -> -r.sumOf { it.quantity } }
        val result = sent to saved
        sentCache = SentCache(state.ordersList, state.activeEditingOrderId,
            state.selectedTable?.id, tableOrder, state.branchId, result)
        return result
    }

    /** Units of one cart line that were already sent. Earlier lines of the same
     *  item take the sent units first. */
    fun sentUnitsOf(item: OrderItem): Int {
        val state = _uiState.value
        // Return lines and empty lines never hold sent units.
        if (item.quantity <= 0) return 0
        val key = item.menuItem.name.lowercase(Locale.ROOT)
        var baseSent = sentUnits(state)[key] ?: 0
        if (baseSent <= 0) return 0
        // Matching lines take sent units in cart order, each up to its own quantity. With 3 units
        // sent and lines A(2) then A(2), the first line gets 2 and the second gets 1.
        for (cl in state.activeCart) {
            if (cl.quantity <= 0 || !cl.menuItem.name.equals(item.menuItem.name, true)) continue
            val c = minOf(cl.quantity, baseSent)
            if (cl.uid == item.uid) return c
            baseSent -= c
        }
        return 0
    }

    /** Sent units of a line that may still be returned, less the units of an
     *  existing return line for the same item. */
    fun returnableUnitsOf(item: OrderItem): Int {
        val state = _uiState.value
        // Only the first return line for the same menu id is counted.
        val explicit = state.activeCart.find { it.menuItem.id == item.menuItem.id && it.quantity < 0 }
            ?.let { -it.quantity } ?: 0
        val sentTotal = sentUnits(state)[item.menuItem.name.lowercase(Locale.ROOT)] ?: 0
        val remaining = sentTotal - explicit
        // With 3 units sent, a -1 return line and 2 sent units on this line, the remaining count
        // is 2 and the result is min(2, 2), which is 2.
        return minOf(sentUnitsOf(item), remaining).coerceAtLeast(0)
    }

    /** True when a return line holds more units than the saved returns for its item. */
    fun canUndoReturn(item: OrderItem): Boolean {
        val state = _uiState.value
        if (item.quantity >= 0) return false
        // With 1 saved return, a line of -2 gives true and a line of -1 gives false.
        return -item.quantity > (savedReturns(state)[item.menuItem.name.lowercase(Locale.ROOT)] ?: 0)
    }

    /**
     * Writes the new cart to the table's saved carts as well, then lets freeingTableIfIdle clear
     * the table when it is idle.
     */
    private fun withCart(state: PosUiState, newCart: List<OrderItem>): PosUiState {
        val table = state.selectedTable
        return if (table != null) {
            val newMap = state.tableOrders.toMutableMap().apply { put(table.id, newCart) }
            freeingTableIfIdle(state.copy(tableOrders = newMap, activeCart = newCart), table.id)
        } else state.copy(activeCart = newCart)
    }

    fun updateCartQuantity(orderItem: OrderItem, delta: Int) {
        // Reducing a line below its sent units becomes a return, not a removal.
        if (orderItem.quantity > 0 && delta < 0 && orderItem.quantity + delta < sentUnitsOf(orderItem)) {
            returnItem(orderItem, -delta)
            return
        }
        _uiState.update { state ->
            val isNeg = orderItem.quantity < 0
            val newQty = orderItem.quantity + delta
            // A line that reaches 0 or crosses its sign is removed.
            val newCart = if (newQty == 0 || (!isNeg && newQty < 0) || (isNeg && newQty > 0))
                state.activeCart.filterNot { isSameLine(orderItem, it) }
            else state.activeCart.map { if (isSameLine(orderItem, it)) it.copy(quantity = newQty) else it }

            withCart(state, newCart)
        }
    }

    /**
     * Lines are matched by uid rather than by menu item, so split lines of the same item are
     * edited separately.
     */
    private fun isSameLine(a: OrderItem, b: OrderItem) = b.uid == a.uid

    /** Holds [action] for manager approval when a waiter cancels and the approval
     *  is not switched off. Returns true if the action was held. */
    private fun holdForCancelApproval(action: () -> Unit): Boolean {
        val s = _uiState.value
        // Nothing is held when the cancel is already approved, when approval is switched off by
        // "waitercancel", when the staff role is not Waiter, or when there is no active member.
        if (cancelApproved || s.pinOff.contains("waitercancel") || s.activeStaff.role != "Waiter" || s.activeMember == null) return false
        pendingCancel = action
        _uiState.update { it.copy(cancelPending = true) }
        return true
    }
}
