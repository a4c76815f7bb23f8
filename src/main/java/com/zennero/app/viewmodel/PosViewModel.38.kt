/*
 * Shift handover, owner notices, order snapshots, stock deduction and PIN settings all read the
 * current snapshot from _uiState and write changes back through _uiState.update. Ending a shift
 * runs in a fixed order: check for open orders, resolve the receiver PIN, validate the amount,
 * record and push a CashHandover, then close the dialog and lock the terminal. Deducting stock
 * changes allMenuItems first, then refreshes the filtered menu and syncs the catalog. PIN
 * exemptions live in pinOff, a set of keys saved locally as one comma-joined string and synced to
 * the cloud.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.CashHandover
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.OrderPhotos
import com.zennero.app.data.StaffAccess
import com.zennero.app.data.StaffRole
import com.zennero.app.data.ownerDisplayName
import com.zennero.app.model.OrderItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {

    /** End the shift: hand the cash over to the Owner, a Branch Manager or another staff
     *  member allowed to receive cash, identified by PIN.
     *  Refuses while any order is still unpaid/open.
     *  Returns null on success (then locks the terminal) or an error message. */
    fun endShift(receiverPin: String, amount: Double, note: String): String? {
        val cur = _uiState.value
        val active = cur.activeStaff

        // Guard 1 — no open bills. Owners and Branch Managers see all of the branch, others only their own.
        val pendingRole = active.role
        // Every role other than Owner and Branch Manager counts as a cashier, so the open-order
        // check then only covers orders whose servedBy matches the active staff name, ignoring
        // case.
        val isCashier = (pendingRole != "Owner" && pendingRole != "Branch Manager")
        val pending = cur.ordersList.filter {
            it.isOpen && it.branchId == cur.branchId &&
                (!isCashier || it.servedBy.equals(active.name, true))
        }
        if (pending.isNotEmpty()) {
            // At most four order labels are listed, with " ..." added when there are more; six
            // open orders show four labels and then " ...".
            return " unpaid order(s) are still open (" +
                pending.take(4).joinToString(", ") { orderLabel(it) } +
                (if (pending.size > 4) " ..." else "") +
                "). Take their payment or cancel them before ending the shift."
        }
        // Guard 2 — receiver PIN: Owner always; the branch PIN on a branch device; otherwise
        // another staff account with receive-cash permission.
        val pin = receiverPin.trim()
        // The branches are tried in order: a blank PIN matches nobody, the owner PIN wins next,
        // the branch PIN counts only on a branch device, and last comes a staff member with
        // receiveCash. A member whose name and role label both equal the active staff's is
        // skipped, so the giver cannot receive their own cash.
        val receiver: String? = when {
            pin.isEmpty() -> null
            pin == cur.savedPin ->
                ownerDisplayName(cur.savedEmail).takeIf { it.isNotBlank() } ?: "Owner"
            cur.isBranchDevice && cur.currentBranch?.pin == pin ->
                cur.branchName.ifBlank { "Branch Manager" }
            else -> cur.staffMembers.firstOrNull { m ->
                m.pin == pin && !(m.name == active.name && m.role.label == active.role) &&
                    StaffAccess.permsFor(m.role.label, m).receiveCash
            }?.name
        }
        if (receiver == null) {
            return "Wrong PIN, or this person may not receive cash. The owner or a manager types their PIN."
        }
        // NaN and negative amounts are rejected, but zero passes and ends the shift without a
        // handover record.
        if (amount.isNaN() || amount < 0) return "Enter the amount handed over."
        // Record the handover (skip zero-cash shifts).
        if (amount > 0.0005) {
            // The id is "h_", then the current millis in base 36, then a random four-digit number.
            val h = CashHandover(
                id = "h_" + System.currentTimeMillis().toString(36) + (1000..9999).random(),
                giver = active.name.trim(),
                branchId = cur.branchId,
                branchName = cur.branchName,
                amount = Math.round(amount * 1000.0) / 1000.0,
                at = System.currentTimeMillis(),
                receiver = receiver,
                note = note.trim().ifBlank { "End of shift" }.take(120)
            )
            // The new handover is put first so the list stays newest-first. It is saved locally
            // before it is pushed to the cloud.
            _uiState.update { it.copy(handovers = listOf(h) + it.handovers) }
            saveHandovers()
            FirebaseManager.pushHandover(cur.savedEmail, h.id, h)
        }
        // The shift is over — staff signs out (terminal returns to browsable).
        _uiState.update { it.copy(showEndShiftDialog = false) }
        lockTerminal()
        // The message uses the cur snapshot taken at the start and the unrounded amount, formatted
        // to three decimals.
        showSnackBar("✅ Shift ended: ${cur.currencySymbol} ${"%.3f".format(java.util.Locale.ENGLISH, amount)} handed to $receiver.")
        return null
    }

    /** Cashier sends an operational note to the owner's dashboard inbox (cloud). */
    fun sendNoticeToOwner(text: String): Boolean {
        val cur = _uiState.value
        val clean = text.trim()
        // Nothing is sent when the text is blank or no owner email is saved. A true result only
        // means the push call was made.
        if (clean.isEmpty() || cur.savedEmail.isBlank()) return false
        val id = "n_" + System.currentTimeMillis().toString(36) + (1000..9999).random()
        FirebaseManager.pushNotice(
            ownerEmail = cur.savedEmail, id = id, text = clean,
            branchId = cur.branchId, branchName = cur.branchName.ifBlank { "Main Branch" },
            from = cur.activeStaff.name
        )
        showSnackBar("✅ Message sent to the owner.")
        return true
    }

    // ----- Order camera snapshots -----

    private fun cameraShot(action: String, orderId: String, source: String, cart: List<OrderItem>, total: Double, staff: String = "") {
        val cur = _uiState.value
        val fmt = { v: Double -> "%.3f".format(java.util.Locale.ENGLISH, v) }
        // Each line reads like "2 × Tea @ 0.500 = 1.000", with any notes added in parentheses.
        val items = if (cart.isEmpty()) "No items on the order." else
            cart.joinToString("\n") {
                "${it.quantity} × ${it.menuItem.name} @ ${fmt(it.menuItem.price)} = ${fmt(it.totalPrice)}" +
                    (if (!it.notes.isNullOrBlank()) " (${it.notes})" else "")
            }
        // The total label always carries the "OMR" prefix, not cur.currencySymbol.
        OrderPhotos.capture(
            ownerEmail = cur.savedEmail, action = action, orderId = orderId,
            source = source, total = "OMR ${fmt(total)}",
            staff = staff.ifBlank { cur.activeStaff.name }, items = items,
            restaurantName = cur.restaurantName
        )
    }

    /** Subtract sold quantities from stock and warn about items running low. */
    private fun deductStock(lines: List<OrderItem>) {
        val sold = HashMap<String, Int>()
        // Everything after "::" is cut from the id so variants add up under their base item;
        // "tea::large" ×2 plus "tea" ×1 gives sold["tea"] = 3.
        for (l in lines) sold.merge(l.menuItem.id.substringBefore("::"), l.quantity) { a, b -> a + b }
        val all = _uiState.value.allMenuItems
        if (all.isEmpty()) return
        // Returning early skips the state update and the cloud sync when no stock-tracked item was
        // sold.
        if (all.none { it.trackStock && it.id in sold }) return
        val low = mutableListOf<String>()
        val updated = all.map { m ->
            val q = sold[m.id]
            if (q != null && m.trackStock) {
                // Stock never goes below zero: stock 2 with 5 sold becomes 0.
                val nm = m.copy(stock = (m.stock - q).coerceAtLeast(0))
                if (nm.isLowStock) low += "${nm.name} (${nm.stock})"
                nm
            } else m
        }
        _uiState.update { it.copy(allMenuItems = updated) }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        // The low-stock warning appears 3.5 s later and runs in viewModelScope, so it is cancelled
        // if the view model is cleared first.
        if (low.isNotEmpty()) viewModelScope.launch {
            delay(3500)
            showSnackBar("⚠ Low stock: ${low.joinToString(", ")}")
        }
    }

    fun setPinRequired(key: String, required: Boolean) {
        val set = _uiState.value.pinOff
        // pinOff holds the keys that need no PIN, so requiring a PIN removes the key and waiving
        // it adds the key.
        val next = if (required) set - key else set + key
        _uiState.update { it.copy(pinOff = next) }
        LocalStore.updateConfig(mapOf("pinOff" to next.joinToString(",")))
        syncSettingsToCloud()
    }

    /** Changing the payment needs no PIN when the owner switched PIN off for "transfer";
     *  otherwise only a Branch Manager or Owner may do it without one. */
    val canChangePaymentWithoutPin: Boolean
        get() = _uiState.value.pinOff.contains("transfer") ||
            _uiState.value.activeStaff.role == "Owner" ||
            _uiState.value.activeStaff.role == "Branch Manager"

    /**
     * Accepts the owner PIN, the branch PIN on a branch device, or the PIN of a MANAGER-role staff
     * member of this same branch. A blank PIN never matches.
     */
    private fun isManagerPin(pin: String): Boolean {
        val cur = _uiState.value
        if (pin.isBlank()) return false
        if (pin == cur.savedPin) return true
        if (cur.isBranchDevice && cur.currentBranch?.pin == pin) return true
        return cur.staffMembers.any { it.pin == pin && it.role == StaffRole.MANAGER && it.branchId == cur.branchId }
    }

}
