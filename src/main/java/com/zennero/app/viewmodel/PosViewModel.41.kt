/*
 * Holds the point-of-sale screen state and the actions that change it: building a bill PDF from
 * the current order, switching the order into car delivery, and keeping the customer list. Every
 * change goes through `_uiState.update` with copied state, and each customer change then calls
 * `saveCustomers`, which reads the updated state, so a save must always follow its update.
 * Customers are matched by the last eight digits of their phone number rather than by the full
 * string. A credit sale finalizes the payment first and only then posts a due entry on the
 * selected customer's account.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.Customer
import com.zennero.app.data.CustomerCodec
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.LocalStore
import com.zennero.app.data.ReportExporter
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import java.util.Locale
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /**
     * Copies everything the receipt needs from one state snapshot into a `ReceiptInfo`, renders it
     * 1152 pixels wide and exports it. Returns null when rendering yields no bitmap. Car number
     * and mobile stay blank unless the order is a car delivery, and the table name falls back to
     * "Takeaway" when no table is selected.
     */
    private fun buildBillPdf(s: PosUiState, orderId: String): String? {
        val orderNo = dailyOrderNo(orderId)
        val info = ReceiptInfo(
            orderId = orderId,
            tableName = if (s.isCarDelivery) "Car Delivery" else (s.selectedTable?.name ?: "Takeaway"),
            items = s.activeCart,
            subtotal = s.subtotal, tax = s.taxAmount, discount = s.calculatedDiscount,
            total = s.grandTotal, taxPercentage = s.taxPercentage,
            shopName = s.invoiceName, shopNameArabic = s.invoiceNameAr,
            shopBranch = s.invoiceBranchLine, shopPhone = s.invoicePhone,
            shopVatId = s.vatId, footerNote = s.receiptFooterNote, logoPath = s.invoiceLogoPath,
            payQrPath = s.payQrPath,
            carNumber = if (s.isCarDelivery) s.carNumber.trim() else "",
            carMobile = if (s.isCarDelivery) s.carMobile.trim() else "",
            customerName = billCustomer(s).first, customerPhone = billCustomer(s).second,
            cashierName = s.activeStaff.name,
            orderNo = orderNo,
            design = s.activeInvoiceDesign
        )
        // Render the invoice to a bitmap, then export it as a PDF.
        val bmp = ReceiptRenderer.render(1152) { c -> ReceiptLayout.drawInvoice(c, info) } ?: return null
        return ReportExporter.exportBillPdf(bmp, orderId)
    }

    fun setCarDelivery(active: Boolean, car: String, mobile: String) {
        _uiState.update { st ->
            val t = st.selectedTable
            // The table is released only on the switch into car delivery while a table is
            // selected; turning the mode off, or editing car details while already on, just
            // overwrites the flags.
            if (active && !st.isCarDelivery && t != null) {
                // Clear the table's held order and free the table; the cart moves to the car order.
                val updOrders = st.tableOrders.toMutableMap().apply { put(t.id, emptyList()) }
                st.copy(selectedTable = null, tableOrders = updOrders, isCarDelivery = true, carNumber = car, carMobile = mobile)
                    .freeingTableIfIdleKeepingCart(t.id)
            } else {
                st.copy(isCarDelivery = active, carNumber = car, carMobile = mobile)
            }
        }
    }

    fun addCustomer(name: String, phone: String, select: Boolean = true, address: String = "") {
        // An empty key (a phone with no digits) never matches, so such a customer is always added
        // as new.
        val key = phoneKey(phone)
        val existing = if (key.isNotEmpty()) _uiState.value.customers.firstOrNull { phoneKey(it.phone) == key } else null
        if (existing != null) {
            // Already a known customer — just update the details (never a duplicate).
            _uiState.update {
                it.copy(
                    customers = it.customers.map { c ->
                        if (c.id == existing.id) c.copy(
                            name = if (c.name.isBlank() && name.isNotBlank()) name else c.name,
                            address = address.ifBlank { c.address }
                        ) else c
                    },
                    selectedCustomerId = if (select) existing.id else it.selectedCustomerId
                )
            }
            saveCustomers()
            return
        }
        // The id combines the current millisecond with a random 0..999 suffix, so two adds in the
        // same millisecond can still get different ids.
        val c = Customer(id = "cust_${System.currentTimeMillis()}_${(0..999).random()}", name = name, phone = phone, address = address)
        _uiState.update { it.copy(customers = it.customers + c, selectedCustomerId = if (select) c.id else it.selectedCustomerId) }
        saveCustomers()
    }

    /**
     * Keeps the digits and takes the last eight, so "+968 9123-4567" and "91234567" both give
     * "91234567". A number with fewer than eight digits is kept whole.
     */
    private fun phoneKey(p: String): String =
        p.filter { it.isDigit() }.takeLast(8)


    // Returns (customerName, customerPhone) for the receipt header; blank when no customer is selected.
    private fun billCustomer(s: PosUiState): Pair<String, String> {
        val c = s.customers.firstOrNull { it.id == s.selectedCustomerId } ?: return "" to ""
        return c.name.trim() to c.phone.trim()
    }


    /** Bulk-import customers (PHONE REQUIRED): add new ones, update names only when numbers match. Returns (added, renamed, skipped). */
    fun importCustomers(rows: List<Pair<String, String>>): Triple<Int, Int, Int> {
        val list = _uiState.value.customers.toMutableList()
        var added = 0; var updated = 0; var skipped = 0
        // Rows are matched against the growing list, so a phone repeated later in the same import
        // finds the customer added earlier and counts as renamed or skipped.
        for ((name, phone) in rows) {
            val k = phoneKey(phone)
            // The digit count is checked before matching, so "12-345" (five digits) is skipped,
            // while six or seven digits pass and are matched as they are.
            if (phone.count { it.isDigit() } < 6) { skipped++; continue }   // phone is required
            val idx = list.indexOfFirst { phoneKey(it.phone) == k }
            if (idx >= 0) {
                if (name.isNotBlank() && list[idx].name != name) { list[idx] = list[idx].copy(name = name); updated++ }
                else skipped++
            } else {
                // The `added` counter keeps ids unique when several rows are imported in the same
                // millisecond.
                list.add(Customer(id = "cust_${System.currentTimeMillis()}_${added}", name = name, phone = phone.trim()))
                added++
            }
        }
        // The list is written back even when nothing changed, but it is saved only when something
        // was added or renamed.
        _uiState.update { it.copy(customers = list) }
        if (added + updated > 0) saveCustomers()
        return Triple(added, updated, skipped)
    }

    fun deleteCustomer(id: String) {
        _uiState.update {
            // Clears the selection when the deleted customer was the selected one, so no selection
            // points at a missing customer.
            it.copy(customers = it.customers.filter { c -> c.id != id },
                selectedCustomerId = if (it.selectedCustomerId == id) null else it.selectedCustomerId)
        }
        saveCustomers()
    }

    fun selectCustomer(id: String?) { _uiState.update { it.copy(selectedCustomerId = id) } }

    private fun saveCustomers() {
        // Writes the whole encoded customer list under "customers" and then syncs settings to the
        // cloud. It reads the current state, so callers update first and save afterwards.
        LocalStore.updateConfig(mapOf("customers" to CustomerCodec.encode(_uiState.value.customers)))
        syncSettingsToCloud()
    }

    // ---------------------------------------------------------------------------------------------
    // Due payments: a bill can be taken on credit; its total is posted as a due entry on the
    // selected customer's account.
    // ---------------------------------------------------------------------------------------------

    /** Format a due amount as money (3dp). */
    private fun money3(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)

    /** Update one customer, refresh the UI, and persist. */
    private fun changeCustomer(id: String, change: (Customer) -> Customer) {
        // Every customer whose id matches is replaced, and the list is saved afterwards even when
        // no id matched.
        _uiState.update { it.copy(customers = it.customers.map { c -> if (c.id == id) change(c) else c }) }
        saveCustomers()
    }

    /**
     * Builds an entry id from the current millisecond and a random three-digit suffix.
     */
    private fun newEntryId() = "e_${System.currentTimeMillis()}_${(100..999).random()}"



    /** Bills the active order on credit without showing the cash-bill preview first, and posts
     *  the whole total as a due entry on the selected customer's account. Requires the
     *  cash-without-bill permission. Returns false only when no customer is selected. */
    fun quickDuePayment(): Boolean {
        // Every early exit here returns true, even when nothing was billed, so a false result
        // always means a missing customer.
        if (!_uiState.value.perms.cashNoBill) { showSnackBar("Your role does not have access to this action."); return true }
        if (licenseBlocks()) return true
        val s = _uiState.value
        if (s.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return true }
        val cust = s.customers.firstOrNull { it.id == s.selectedCustomerId }
            ?: run { showSnackBar("Choose the customer first: the bill goes on their account."); return false }
        // Rounds the pre-finalize total to three decimals: 1.23456 × 1000 = 1234.56, rounds to
        // 1235, giving 1.235.
        val total = Math.round(s.grandTotal * 1000.0) / 1000.0
        // The order id returned by finalizing is stored on the due entry, which ties the debt to
        // that bill.
        val id = finalizePayment(PaymentMode.DUE, true, true)
            ?: return true   // payment was not finalized
        changeCustomer(cust.id) {
            it.copy(entries = it.entries + CustomerEntry(
                id = newEntryId(), type = "due", amount = total, date = System.currentTimeMillis(),
                note = "Bill", orderId = id, staffName = s.activeStaff.name))
        }
        // Reads the balance after the entry is posted; if the customer is no longer found, it
        // shows the bill total instead.
        val nowOwes = _uiState.value.customers.firstOrNull { it.id == cust.id }?.balance ?: total
        showSnackBar("📒 ${money3(total)} put on ${cust.name}'s account. Now owes ${money3(nowOwes)}.")
        return true
    }

}
