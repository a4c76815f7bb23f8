/*
 * Runs the checkout and cash actions of the POS screen: quick cash, card and online payments, an
 * optional popup for manual cash/card entry, opening the cash drawer, and recording cash handed
 * over by staff. Every action reads the shared _uiState first and usually checks role permissions
 * and licenseBlocks() before doing anything. Payments end in finalizePayment, completePayment or
 * completePaymentWithoutPrinting, and the result is reported with showSnackBar. The popup flow has
 * two steps: openPaymentEntry stores a PaymentEntryRequest in the state, and confirmPaymentEntry
 * later reads and clears it. Handovers are kept newest first in the state, saved to LocalStore and
 * pushed through FirebaseManager.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.CashHandover
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HandoverCodec
import com.zennero.app.data.LocalStore
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.PrinterUtils
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {
    @Volatile
    private var nextBillPaymentLines: List<Pair<String, String>> = emptyList()

    /**
     * quiet=true skips the permission check, the camera shot and every snackbar, but still
     * respects the license and the printer setup.
     */
    fun openCashDrawer(quiet: Boolean = false) {
        if (!quiet && !_uiState.value.perms.openDrawer) {
            showSnackBar("Your role does not have access to this action.")
            return
        }
        if (licenseBlocks()) return
        // Only printers flagged isMainCashPrinter are used. With none, the call ends and shows a
        // message only when not quiet.
        val cashPrinters = _uiState.value.printersList.filter { it.isMainCashPrinter }
        if (cashPrinters.isEmpty()) {
            if (!quiet) {
                showSnackBar("No cash bill printer set. Mark a printer as \"Print Cash Bill\" in Settings > Printers.")
            }
            return
        }
        if (!quiet) {
            val st = _uiState.value
            // For the order id, the editing order is tried first, then the selected table's order,
            // then "". The total is 0.0 when the cart is empty.
            cameraShot(
                "Open Drawer",
                st.activeEditingOrderId
                    ?: (st.selectedTable?.let { st.tableOrderIds[it.id] } ?: ""),
                st.selectedTable?.name ?: "No order",
                st.activeCart,
                if (st.activeCart.isEmpty()) 0.0 else st.grandTotal
            )
        }
        // Printer calls run on a new thread so the caller does not wait on them. Every cash
        // printer is tried, and the drawer counts as opened if any one call returns true.
        Thread {
            val results = cashPrinters.map { PrinterUtils.openCashDrawer(it.address) }
            if (!quiet) {
                val ok = results.any { it }
                showSnackBar(
                    if (ok) "\uD83D\uDCB0 Cash drawer opened"
                    else "Could not reach the cash printer to open the drawer."
                )
            }
        }.start()
    }

    // Instant cash payment with NO bill printed (accounting still counts).
    fun quickCashPaymentNoBill() {
        if (!_uiState.value.perms.cashNoBill) { showSnackBar("Your role does not have access to this action."); return }
        if (licenseBlocks()) return
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        // Optional manual payment popup (mixed cash/card)
        if (openPaymentEntry(startWithCard = false, printBill = false)) return
        // The total is captured before finalizing, so the snackbar shows the amount that was
        // charged.
        val t = _uiState.value.grandTotal
        finalizePayment(PaymentMode.CASH, print = true, printBill = false)
        // English locale with three decimals keeps a dot separator, e.g. 5.5 becomes "5.500".
        val tot = String.format(java.util.Locale.ENGLISH, "%.3f", t)
        showSnackBar("\uD83D\uDCB5 Cash Payment of OMR $tot Saved (No Bill Printed)")
    }

    // Instant card payment of the whole bill.
    fun quickCardPayment() {
        if (licenseBlocks() || denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        // Optional manual payment popup (mixed cash/card)
        if (openPaymentEntry(startWithCard = true, printBill = true)) return
        val t = _uiState.value.grandTotal
        completePayment(PaymentMode.CARD, t)
        val tot = String.format(java.util.Locale.ENGLISH, "%.3f", t)
        showSnackBar("\uD83D\uDCB3 Card Payment of OMR $tot Completed!")
    }

    // Open the optional payment popup for the manual cash/card selection. Returns false when the
    // feature is off (caller then pays straight through, the default behaviour).
    private fun openPaymentEntry(startWithCard: Boolean, printBill: Boolean): Boolean {
        if (!_uiState.value.paymentEntryEnabled) return false
        // The popup is driven by paymentEntry in the state. The request keeps the starting tab and
        // the printBill choice for confirmPaymentEntry.
        _uiState.update { it.copy(paymentEntry = PaymentEntryRequest(startWithCard, printBill)) }
        return true
    }

    fun closePaymentEntry() {
        _uiState.update { it.copy(paymentEntry = null) }
    }

    /**
     * Confirm the manual payment with the cash handed over and the amount taken by card.
     * Ignored if no popup is open or the license blocks it.
     */
    fun confirmPaymentEntry(cashGiven: Double, card: Double) {
        // Does nothing unless a popup request is pending.
        val req = _uiState.value.paymentEntry ?: return
        if (licenseBlocks()) return
        val st = _uiState.value
        if (st.activeCart.isEmpty()) { closePaymentEntry(); showSnackBar("Active order is empty!"); return }
        val total = st.grandTotal
        // Rounds to three decimals: 1.23456 becomes 1235 thousandths, so 1.235.
        val r3: (Double) -> Double = { Math.round(it * 1000.0) / 1000.0 }

        // Card is capped at the bill total; the cash handed over must cover at least the
        // remainder of the bill once the card part is taken off.
        val chargeCard = r3(card.coerceIn(0.0, total))
        // Example: total 10.500, card 4.000, cash 7.000 gives chargeCard 4.0 and cashNeeded 6.5. A
        // card value of 12 would be capped at 10.5, making cashNeeded 0.
        val cashNeeded = r3(total - chargeCard)
        val received = r3(cashGiven.coerceAtLeast(0.0))
        // The 0.0005 margin (half of the third decimal) absorbs floating-point error. Too little
        // cash leaves the popup open and shows the amount still owed.
        if (received + 0.0005 < cashNeeded) {
            val short = String.format(java.util.Locale.ENGLISH, "%.3f", cashNeeded - received)
            showSnackBar("Still to pay: OMR $short")
            return
        }
        // Change to hand back: the cash tendered beyond what the bill still needs after card.
        val ourCash = r3(received - cashNeeded)

        // No card part means CASH, no cash part means CARD, and anything else is MIXED.
        val mode = when {
            chargeCard <= 0.0005 -> PaymentMode.CASH
            cashNeeded <= 0.0005 -> PaymentMode.CARD
            else -> PaymentMode.MIXED
        }
        val fmt: (Double) -> String = {
            "OMR " + String.format(java.util.Locale.ENGLISH, "%.3f", it)
        }
        // Lines under the 0.0005 margin are left out, so a card-only payment lists just "Card".
        val lines = mutableListOf<Pair<String, String>>()
        if (received > 0.0005) lines += "Cash received" to fmt(received)
        if (chargeCard > 0.0005) lines += "Card" to fmt(chargeCard)
        if (ourCash > 0.0005) lines += "Change" to fmt(ourCash)
        nextBillPaymentLines = lines

        _uiState.update { it.copy(paymentEntry = null) }
        // Only MIXED passes the card portion on; CASH and CARD pass 0.0. printBill comes from the
        // request saved when the popup opened.
        finalizePayment(
            mode,
            true,
            req.printBill,
            if (mode == PaymentMode.MIXED) chargeCard else 0.0
        )
        nextBillPaymentLines = emptyList()

        // Clear, money-honest confirmation.
        val msg: String = when (mode) {
            PaymentMode.CARD -> "\uD83D\uDCB3 Card Payment of ${fmt(total)} Completed!"
            PaymentMode.MIXED -> {
                // The message shows the cash the bill needed (cashNeeded), not the cash received;
                // change is listed separately.
                val tot=fmt(total); val c=fmt(cashNeeded); val cd=fmt(chargeCard)
                val change = if (ourCash > 0.0005) " \u00B7 Give change ${fmt(ourCash)}" else ""
                "\u2705 Paid $tot: Cash $c + Card $cd$change"
            }
            else -> {
                val tot=fmt(total)
                val change = if (ourCash > 0.0005) " \u00B7 Give change ${fmt(ourCash)}" else ""
                "\uD83D\uDCB5 Cash $tot paid$change"
            }
        }
        showSnackBar(msg)
    }

    // Instant online-accounting payment with NO bill printed.
    fun quickOnlinePayment() {
        if (licenseBlocks() || denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        val t = _uiState.value.grandTotal
        // Charges the full total as ONLINE through the path that does not print.
        completePaymentWithoutPrinting(PaymentMode.ONLINE, t)
        val tot = String.format(java.util.Locale.ENGLISH, "%.3f", t)
        showSnackBar("\uD83C\uDF10 Online Payment of OMR $tot Completed (No Print)!")
    }

    // ===================== MY CASH · handover to manager/owner =====================
    /** True when this login may take cash handovers (the Receive Cash permission). */
    val canReceiveStaffCash: Boolean get() = _uiState.value.perms.receiveCash

    fun openMyAccount(open: Boolean) {
        _uiState.update { it.copy(showMyAccount = open) }
    }

    // ===================== SECURITY · PIN gate on launch =====================
    fun setPinOnStart(on: Boolean) {
        _uiState.update { it.copy(pinOnStart = on) }
        // Saved as the text "true" or "false" in the local config.
        LocalStore.updateConfig(mapOf("pinOnStart" to on.toString()))
    }

    private fun saveHandovers() {
        // The list is newest first, so take(2000) keeps the latest 2000 handovers.
        val payload = HandoverCodec.encodeList(_uiState.value.handovers.take(2000))
        LocalStore.updateConfig(mapOf("handovers" to payload))
    }

    // Manager/owner accepts a cashier's cash
    fun recordHandover(staff: String, branchId: String, branchName: String, amount: Double, note: String = ""): String? {
        // Returns null on success, or a message explaining why nothing was recorded.
        if (!canReceiveStaffCash) return "Only the owner or a manager can receive cash."
        // The NaN check is needed because NaN <= 0.0 is false.
        if (amount.isNaN() || amount <= 0.0) return "Enter the amount received."
        val st = _uiState.value
        // The id is the current millis in base 36 plus a random four-digit number. The amount is
        // rounded to three decimals, the receiver is the active staff member, and the note is
        // trimmed to 120 characters.
        val h = CashHandover(
            "h_${System.currentTimeMillis().toString(36)}${(1000..9999).random()}",
            staff.trim(),
            branchId,
            branchName,
            Math.round(amount * 1000.0) / 1000.0,
            System.currentTimeMillis(),
            st.activeStaff.name,
            note.trim().take(120)
        )
        // The new handover goes to the front of the list, which keeps the list newest first.
        _uiState.update { it.copy(handovers = listOf(h) + it.handovers) }
        saveHandovers()
        // Pushed under the saved login email after the local save.
        FirebaseManager.pushHandover(st.savedEmail, h.id, h)
        showSnackBar("\u2705 ${st.currencySymbol} ${"%.3f".format(java.util.Locale.ENGLISH, h.amount)} received from ${h.staff}.")
        return null
    }

}
