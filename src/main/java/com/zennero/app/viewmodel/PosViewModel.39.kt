/*
 * Manages changes to already-paid bills: switching a bill's payment method, and returning some or
 * all of its items for a proportional refund. Both operations read one snapshot of `_uiState`,
 * validate it, update the order list and drawer total in a single `update`, and then persist in a
 * fixed order: push the order, save locally, schedule a backup, and save the cash drawer when its
 * balance moved. Returns also put stock back, credit due customers and record a camera event.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.PaymentMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update

// This file shows one part of the PosViewModel class: the handling of payment method changes
// and of item returns on paid bills, with their PIN checks, stock, customer and cash drawer updates.
class PosViewModel : ViewModel() {

    /**
     * Checks run in a fixed order (PIN, order exists, paid, not due, different mode), and the
     * first failure's message is returned; null means the change was applied.
     */
    fun changePaymentMethod(orderId: String, newMode: PaymentMode, pin: String): String? {
        val state = _uiState.value
        // The PIN is checked only when `canChangePaymentWithoutPin` is false, and it is trimmed
        // first, so " 1234 " is treated the same as "1234".
        if (!canChangePaymentWithoutPin && !isManagerPin(pin.trim()))
            return "Wrong PIN. Type the owner's or a manager's PIN."
        val order = state.ordersList.firstOrNull { it.id == orderId }
            ?: return "Order not found."
        if (!order.isPaid) return "Only a paid bill can be changed."
        if (order.paymentMode == PaymentMode.DUE.label)
            return "A credit (due) bill is settled from the customer's account, not here."
        if (order.paymentMode.equals(newMode.label, ignoreCase = true))
            return "The bill is already paid that way."
        val gross = SalesReportCalculator.amountOf(order)
        // Cash to remove from the drawer: cash leg of the old payment...
        val cashOut = when {
            // For a mixed bill only the cash leg leaves the drawer: gross 10.000 with cardPart
            // 4.000 gives cashOut 6.000, and a card part larger than gross gives 0.
            order.paymentMode == PaymentMode.MIXED.label ->
                (gross - order.cardPart).coerceAtLeast(0.0)
            order.paymentMode.equals(PaymentMode.CASH.label, true) -> gross
            else -> 0.0
        }
        // ...and cash to add for the new payment (only Cash brings cash in).
        val cashIn = if (newMode == PaymentMode.CASH) gross else 0.0

        // `updated` is built from the pre-update snapshot, so the notice and snackbar below can
        // still show the old mode from `order`.
        val updated = order.copy(paymentMode = newMode.label)
        _uiState.update { s ->
            s.copy(
                ordersList = s.ordersList.map { if (it.id == orderId) updated else it },
                totalCashCollected = (s.totalCashCollected + cashIn - cashOut).coerceAtLeast(0.0),
            )
        }
        // Saving locally reads `_uiState.value` again so it stores the list that already holds
        // `updated`; the drawer is saved only when the net drawer change is non-zero, for example
        // Card to Card-like modes.
        pushOrderEverywhere(state.savedEmail, updated)
        LocalPosStorage.saveOrders(state.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()
        if (cashIn != cashOut) saveCashDrawer()

        val money: (Double) -> String = { String.format(Locale.ENGLISH, "%.3f", it) }
        val who = state.activeStaff.name.ifBlank { "Staff" }
        // If the bill has no number, the text after the last dash of the id is shown, so id
        // "o-17-42" gives "#42".
        val no = order.orderNo.ifBlank { order.id.substringAfterLast('-') }
        if (state.savedEmail.isNotBlank()) {
            // A branch device keeps its branch name even when blank; other devices fall back to
            // "Main".
            val branchName = if (state.isBranchDevice) state.branchName
                else state.branchName.ifBlank { "Main" }
            // The notice id is stamped with the current milliseconds, and a notice is sent only
            // when an account email is saved.
            FirebaseManager.pushNotice(
                state.savedEmail, "pay_${System.currentTimeMillis()}",
                "Payment method changed: bill #$no (OMR ${money(gross)}) " +
                    "${order.paymentMode} -> ${newMode.label}, by $who",
                state.branchId, branchName, who,
            )
        }
        showSnackBar("🔁 Bill #$no: ${order.paymentMode} → ${newMode.label} (OMR ${money(gross)})")
        return null
    }

    // ===== RETURNS / REFUND =====

    // May the cashier return / void bills without the admin PIN?
    val canReturnWithoutPin: Boolean
        get() = "return" in _uiState.value.pinOff ||
            _uiState.value.activeStaff.role == "Owner" ||
            _uiState.value.activeStaff.role == "Branch Manager"

    // Return some (or all) items of a PAID bill, settling the refund.
    // `returnQty` maps line-index -> quantity to return (≤ bill quantity).
    // Returns null on success, or an error message.
    fun returnOrderItems(
        orderId: String,
        returnQty: Map<Int, Int>,
        reason: String,
        adminPin: String,
    ): String? {
        // A blank saved PIN refuses the return outright, so an empty PIN entry can never match it;
        // here the PIN is compared exactly, without trimming.
        val s = _uiState.value
        if (!canReturnWithoutPin) {
            if (s.savedPin.isBlank()) return "No admin PIN is set on this device."
            if (adminPin != s.savedPin) return "Wrong admin PIN."
        }
        val order = s.ordersList.firstOrNull { it.id == orderId } ?: return "Order not found."
        if (!order.isPaid) return "Only a paid bill can be returned. Edit the open order instead."

        // The items that are actually being returned.
        val returnedLines = order.itemsList.mapIndexedNotNull { i, li ->
            val q = (returnQty[i] ?: 0).coerceIn(0, li.quantity)
            // Each requested quantity is clamped to 0..line quantity: asking for 5 of 3 returns 3,
            // and a negative or missing index returns nothing.
            if (q > 0) li.copy(quantity = q) else null
        }
        if (returnedLines.isEmpty()) return "Choose at least one item to return."

        // What stays on the bill (quantity reduced across all lines).
        val keptLines = order.itemsList.mapIndexedNotNull { i, li ->
            val q = li.quantity - (returnQty[i] ?: 0).coerceIn(0, li.quantity)
            // The same clamp is used here, so for each line the returned and kept quantities add
            // up to the original quantity.
            if (q > 0) li.copy(quantity = q) else null
        }

        // Refund the charged total in proportion to the returned lines' share
        // of the bill's line totals.
        val charged = order.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
        val lineTotal = order.itemsList.sumOf { it.totalPrice }
        val refund = when {
            // A full return refunds the whole charged amount whatever the line totals are. A
            // partial return on lines that total zero refunds nothing.
            keptLines.isEmpty() -> 1.0   // whole bill is being returned
            lineTotal > 0 -> returnedLines.sumOf { it.totalPrice } / lineTotal
            else -> 0.0
        }
        // Rounds half up to three decimals, which matches the OMR format used in the totals text.
        fun r3(v: Double) = Math.round(v * 1000.0) / 1000.0
        val refundAmount = r3(charged * refund)
        val newTotal = if (keptLines.isEmpty()) 0.0 else r3((charged - refundAmount).coerceAtLeast(0.0))
        val newTotalText = "OMR ${String.format(Locale.ENGLISH, "%.3f", newTotal)}"
        // Tax is scaled by the share that stays on the bill, so a share of 0.25 leaves 75% of the
        // earlier tax.
        val newTax = r3(order.taxAmount * (1 - refund))

        // Earlier returns are merged with this one by name and unit price, adding up their
        // quantities. The order note is replaced with the reason, staff name and time, and blank
        // parts such as an empty reason are dropped.
        val updated = order.copy(
            itemsList = keptLines,
            itemsText = if (keptLines.isEmpty()) "Returned: " + returnedLines.joinToString(", ") { "${it.name} x${it.quantity}" }
                        else keptLines.joinToString(", ") { "${it.name} x${it.quantity}" },
            totalAmount = newTotalText,
            // A fully emptied bill is a cancelled/returned bill, not a zero-value sale.
            orderStatus = if (keptLines.isEmpty()) "Returned / Cancelled" else "Partly Returned",
            taxAmount = newTax,
            returnedItems = (order.returnedItems + returnedLines)
                .groupBy { it.name to it.unitPrice }
                .map { (k, v) -> OrderItemRecord(k.first, v.sumOf { it.quantity }, k.second) },
            refundAmount = r3(order.refundAmount + refundAmount),
            orderNote = listOf(reason.trim(), "by ${s.activeStaff.name}",
                SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(Date()))
                .filter { it.isNotBlank() }.joinToString(" · "),
        )

        // Only a cash or mixed settlement touches the drawer (cash returned to the customer).
        val isCash = order.paymentMode.equals(PaymentMode.CASH.label, true) ||
            order.paymentMode == PaymentMode.MIXED.label
        // The full refund is taken out of the drawer total for cash and mixed bills, and the total
        // never goes below zero.
        _uiState.update { cur ->
            cur.copy(
                ordersList = cur.ordersList.map { if (it.id == orderId) updated else it },
                totalCashCollected = if (isCash) (cur.totalCashCollected - refundAmount).coerceAtLeast(0.0)
                                     else cur.totalCashCollected,
            )
        }

        // Put the returned stock back into inventory.
        restoreStock(returnedLines)

        // A credit (due) bill: credit the refund back to the customer's account.
        if (order.paymentMode == PaymentMode.DUE.label) {
            // The customer is the one whose ledger has any entry linked to this order; if there is
            // none, no credit is recorded.
            val customer = s.customers.firstOrNull { c -> c.entries.any { it.orderId == order.id } }
            if (customer != null) {
                // A "paid" entry for the refund amount, tagged with the order id, is added to that
                // customer's ledger.
                changeCustomer(customer.id) { c ->
                    c.copy(entries = c.entries + CustomerEntry(
                        id = newEntryId(), type = "paid", amount = refundAmount,
                        time = System.currentTimeMillis(),
                        note = "Returned items" + if (reason.isBlank()) "" else ": ${reason.trim()}",
                        orderId = order.id, label = "Return", staffName = s.activeStaff.name,
                    ))
                }
            }
        }

        // The persistence order is the same as for payment changes; the drawer is saved and opened
        // only for cash or mixed bills.
        pushOrderEverywhere(s.savedEmail, updated)
        LocalPosStorage.saveOrders(s.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()
        if (isCash) {
            saveCashDrawer()
            openCashDrawer(quiet = true)  // refunding cash pops the drawer
        }
        // Camera: clip the return.
        cameraShot(
            eventType = if (keptLines.isEmpty()) "Bill Cancelled / Returned" else "Items Returned",
            orderId = order.id,
            source = order.source,
            items = returnedLines.map { li ->
                OrderItem(
                    item = MenuItem(
                        id = "r_" + li.name.hashCode(),
                        name = li.name,
                        category = "",
                        price = li.unitPrice,
                        imageUrl = "",
                    ),
                    quantity = li.quantity,
                )
            },
            totalAmount = refundAmount,
        )
        // The message shows the rounded refund and mentions the cash drawer only when cash was
        // taken from it.
        showSnackBar("↩ ${order.id}: OMR ${String.format(Locale.ENGLISH, "%.3f", refundAmount)} returned${if (isCash) " from the cash drawer" else ""}")
        return null
    }

}
