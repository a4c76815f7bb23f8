/*
 * Records payments and dues in each customer's ledger, edits or removes those entries, and sends a
 * customer's account statement through WhatsApp. It also switches the WhatsApp bill and
 * tables-page settings. Every ledger change goes through changeCustomer, so the entry lists are
 * only replaced through copies. Cash payments also raise totalCashCollected and then persist the
 * drawer. Setting changes update _uiState first, then write a "true"/"false" string to LocalStore
 * config, then call syncSettingsToCloud.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.Customer
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.LocalStore
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.NavTab
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.dailyOrderNumbers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update

// This part handles customer ledger actions (payments, dues, entry edits, statements)
// and the WhatsApp bill settings.
// Members used here and declared elsewhere in the class:
//   val _uiState: MutableStateFlow<PosUiState>
//   fun syncSettingsToCloud()
//   private fun money3(v: Double): String
//   private fun changeCustomer(id: String, change: (Customer) -> Customer)
//   private fun newEntryId(): String
//   private fun saveCashDrawer()
//   fun showSnackBar(msg: String)
class PosViewModel : ViewModel() {
    /**
     * Non-positive amounts, unknown ids and customers with a null name return with nothing
     * recorded. Otherwise a "paid" entry is appended with the current time and the active staff
     * name.
     */
    fun receiveCustomerPayment(customerId: String, amount: Double, method: String, note: String) {
        if (amount <= 0.0) return
        val state = _uiState.value
        val customer = state.customers.firstOrNull { it.id == customerId } ?: return
        val name = customer.name ?: return
        changeCustomer(customerId) {
            it.copy(entries = it.entries + CustomerEntry(
                id = newEntryId(), kind = "paid", amount = amount, at = System.currentTimeMillis(),
                note = note.trim(), method = method, staff = state.activeStaff.name
            ))
        }
        // Only the cash label adds to the drawer total, and saveCashDrawer runs after the update
        // so the saved total already includes this amount.
        if (method == PaymentMode.CASH.label) {
            _uiState.update { it.copy(totalCashCollected = it.totalCashCollected + amount) }
            saveCashDrawer()
        }
        // The balance is read again after the entry is appended, so it reflects this payment.
        // Overpayment is clamped: a balance of 5 paid with 8 gives -3, and the message shows 0.
        val remaining = _uiState.value.customers.firstOrNull { it.id == customerId }?.balance ?: 0.0
        showSnackBar("✅ ${money3(amount)} received from $name. Still owes ${money3(remaining.coerceAtLeast(0.0))}.")
    }

    /**
     * A blank or whitespace note is stored as "Old due". Non-positive amounts are ignored.
     */
    fun addCustomerDue(customerId: String, amount: Double, note: String) {
        if (amount <= 0.0) return
        val staff = _uiState.value.activeStaff.name
        changeCustomer(customerId) {
            it.copy(entries = it.entries + CustomerEntry(
                id = newEntryId(), kind = "due", amount = amount, at = System.currentTimeMillis(),
                note = note.trim().ifBlank { "Old due" }, staff = staff
            ))
        }
    }

    /**
     * Only the amount and trimmed note change, while kind, time, method and staff are kept. An
     * entryId that is not found leaves the list unchanged.
     */
    fun editCustomerEntry(customerId: String, entryId: String, amount: Double, note: String) {
        if (amount <= 0.0) return
        changeCustomer(customerId) { c ->
            c.copy(entries = c.entries.map {
                if (it.id == entryId) it.copy(amount = amount, note = note.trim()) else it
            })
        }
    }

    /**
     * Every entry with a matching id is removed, and an unknown id does nothing.
     */
    fun deleteCustomerEntry(customerId: String, entryId: String) {
        changeCustomer(customerId) { c -> c.copy(entries = c.entries.filterNot { it.id == entryId }) }
    }

    /**
     * Returns an error message, or null on success. At least six digits are needed anywhere in the
     * text, so "+968 12" (five digits) is rejected. The name is not checked.
     */
    fun updateCustomer(id: String, name: String, phone: String): String? {
        if (phone.count { it.isDigit() } < 6) return "Please enter a valid WhatsApp number."
        changeCustomer(id) { it.copy(name = name.trim(), phone = phone.trim()) }
        return null
    }

    /**
     * Attaching the customer and jumping to the dashboard ties the next order to this customer.
     */
    fun startOrderForCustomer(id: String) {
        _uiState.update { it.copy(attachedCustomerId = id, selectedTab = NavTab.DASHBOARD) }
    }

    fun sendCustomerStatement(customerId: String) {
        val state = _uiState.value
        val customer = state.customers.firstOrNull { it.id == customerId } ?: return
        // Uses the same six-digit rule as updateCustomer, checked against the stored phone.
        if (customer.phone.count { it.isDigit() } < 6) {
            showSnackBar("${customer.name} has no WhatsApp number."); return
        }
        val df = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        // Bill lines look up each entry's orderId in this map. Orders missing from ordersList fall
        // back to printing the raw order id.
        val numbers = dailyOrderNumbers(state.ordersList.map { it.id })
        val sb = StringBuilder()
        sb.append("*${state.invoiceName}*\n")
        if (state.invoiceNameAr.isNotBlank()) sb.append("*${state.invoiceNameAr}*\n")
        sb.append("Account of ${customer.name}\n")
        sb.append(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(Date())).append("\n")
        sb.append("--------------------------------\n")
        // Entries run oldest first. A due with an orderId prints as a bill, any other due prints
        // its note or "Due", and every non-"due" kind prints as Paid with its method when present.
        customer.entries.sortedBy { it.at }.forEach { e ->
            val what = if (e.kind == "due") {
                if (!e.orderId.isNullOrBlank())
                    "Bill ${numbers[e.orderId]?.let { "#$it" } ?: e.orderId}"
                else e.note.ifBlank { "Due" }
            } else "Paid" + if (!e.method.isNullOrBlank()) " (${e.method})" else ""
            val sign = if (e.kind == "due") "+" else "-"
            sb.append("${df.format(Date(e.at))}  $what  ${sign}${money3(e.amount)}\n")
        }
        sb.append("--------------------------------\n")
        // Totals come from the customer's own totalDue, totalPaid and balance, with the final
        // figure clamped at zero like the payment message.
        sb.append("Total bills: ${money3(customer.totalDue)}\n")
        sb.append("Paid: ${money3(customer.totalPaid)}\n")
        sb.append("*Still to pay: ${money3(customer.balance.coerceAtLeast(0.0))}*\n")
        sb.append(state.receiptFooterNote.ifBlank { "Thank you!" })
        // The snackbar reports failure whenever WhatsApp.open returns false.
        val opened = WhatsApp.open(WhatsApp.normalizePhone(customer.phone, state.whatsappCountryCode), sb.toString())
        showSnackBar(if (opened) "📲 Account sent to ${customer.name} on WhatsApp" else "Could not open WhatsApp on this device.")
    }

    // ---- WhatsApp bill ----
    fun toggleWhatsappBill() {
        val now = !_uiState.value.whatsappBillEnabled
        setWhatsappBillEnabled(now)
        // This only needs one digit in the selected customer's phone, which is looser than the six
        // digits the statement requires.
        val hasPhone = _uiState.value.customers
            .firstOrNull { it.id == _uiState.value.selectedCustomerId }?.phone
            ?.any { it.isDigit() } == true
        showSnackBar(
            when {
                !now -> "WhatsApp bill: OFF"
                hasPhone -> "📲 WhatsApp bill: ON. The bill goes to the customer as soon as it is paid."
                else -> "📲 WhatsApp bill: ON. Choose the customer (top of the bill) so it knows where to send."
            }
        )
    }

    /**
     * Builds the bill text from the current cart and totals in s. Amounts print with three
     * decimals, so price 0.25 × quantity 3 gives "OMR 0.750".
     */
    private fun buildWhatsappBill(s: PosUiState, orderId: String): String {
        fun money(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)
        val sb = StringBuilder()
        sb.append("*${s.invoiceName}*\n")
        if (s.invoiceNameAr.isNotBlank()) sb.append("*${s.invoiceNameAr}*\n")
        if (s.invoiceBranchLine.isNotBlank()) sb.append("${s.invoiceBranchLine}\n")
        sb.append("Bill #$orderId\n")
        sb.append(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH).format(Date())).append("\n")
        // The car line appears only for car delivery with a non-blank number.
        if (s.isCarDelivery && s.carNumber.isNotBlank())
            sb.append("Car No: ${s.carNumber.trim()}\n")
        sb.append("--------------------------------\n")
        s.activeCart.forEach { i ->
            sb.append("${i.menuItem.name} x${i.quantity}  ${money(i.menuItem.price * i.quantity)}\n")
        }
        sb.append("--------------------------------\n")
        sb.append("Subtotal: ${money(s.subtotal)}\n")
        // Discount and tax lines are left out when they are zero.
        if (s.calculatedDiscount > 0.0) sb.append("Discount: -${money(s.calculatedDiscount)}\n")
        if (s.taxAmount > 0.0) sb.append("Tax: ${money(s.taxAmount)}\n")
        sb.append("*Total: ${money(s.grandTotal)}*\n")
        sb.append("--------------------------------\n")
        sb.append(s.receiptFooterNote.ifBlank { "Thank you for dining with us!" })
        return sb.toString()
    }

    fun dismissWhatsappBill() {
        _uiState.update { it.copy(whatsappBill = null) }
    }

    /**
     * The value is stored as the string "true" or "false" under "whatsappBill" before the cloud
     * sync.
     */
    fun setWhatsappBillEnabled(enabled: Boolean) {
        _uiState.update { it.copy(whatsappBillEnabled = enabled) }
        LocalStore.updateConfig(mapOf("whatsappBill" to enabled.toString()))
        syncSettingsToCloud()
    }

    // Tables page layout setting, saved locally and synced to the cloud
    fun setTablesFullPage(enabled: Boolean) {
        // Same order as setWhatsappBillEnabled: state, then local config under "tablesFullPage",
        // then cloud sync.
        _uiState.update { it.copy(tablesFullPage = enabled) }
        LocalStore.updateConfig(mapOf("tablesFullPage" to enabled.toString()))
        syncSettingsToCloud()
    }
}
