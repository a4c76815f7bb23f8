/*
 * Turns the active cart into kitchen orders, takes quick cash payments and prints desk bills, all
 * by reading and replacing the shared UI state held in _uiState. createActiveKotOrder sends the
 * KOT first, then in one state update rebuilds the order record, the table's cart and status, and
 * the table-to-order map, and clears the cart fields; only after that does it push, save and back
 * up the order. printKotAndCompleteOrder and quickCashPayment check the licence and permissions
 * before doing anything. printDeskBill rebuilds a priced receipt from a stored order and renders
 * it once for each chosen printer.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.HealthLog
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.model.MonoImage
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.TableStatus
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.model.phoneWaiterWants
import java.util.Locale
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {
    /**
     * Gate for printDeskBill: while it is false, that method returns before choosing printers or
     * rendering anything.
     */
    private var autoPrintMobile = false

    /**
     * Prints the full priced bill of an order on the main cash printers, preferring the
     * ones set up for the order's waiter and falling back to all main cash printers.
     */
    internal fun printDeskBill(order: OrderRecord, state: PosUiState) {
        if (!autoPrintMobile) return
        // Main cash printers that phoneWaiterWants accepts for the order's waiter are used; if
        // none are accepted, every main cash printer is used instead.
        val printers = state.printersList.filter { it.isMainCashPrinter }
            .filter { phoneWaiterWants(it, state.printersList, order.servedBy) }
            .ifEmpty { state.printersList.filter { it.isMainCashPrinter } }
        // Nothing prints when no main cash printer exists or the order has no item records.
        if (printers.isEmpty() || order.itemsList.isEmpty()) return
        val cart = cartFromRecords(order.itemsList, state.allMenuItems)
        // The stored total is text such as "OMR 9.500", so only digits and dots are kept, leaving
        // "9.500"; if that does not parse, the cart's own sum is used.
        val savedTotalNum = order.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
            ?: cart.sumOf { it.totalPrice }
        val subTotal = cart.sumOf { it.totalPrice }
        // Discount is derived, not stored: subtotal 10.0 plus tax 0.5 against a saved total of 9.5
        // gives 1.0, and a saved total above subtotal plus tax gives 0.0 rather than a negative
        // discount.
        val info = ReceiptInfo(
            orderId = order.id, tableName = order.source, items = cart,
            subTotal = subTotal, taxAmount = order.taxAmount,
            discountAmount = (subTotal + order.taxAmount - savedTotalNum).coerceAtLeast(0.0),
            totalAmount = savedTotalNum, taxPercentage = state.taxPercentage,
            invoiceName = state.invoiceName, invoiceNameAr = state.invoiceNameAr,
            invoiceBranchLine = state.invoiceBranchLine, invoicePhone = state.invoicePhone,
            invoiceVatId = state.vatId, invoiceThankYou = state.receiptFooterNote,
            invoiceLogoPath = state.invoiceLogoPath, invoiceQrPath = state.payQrPath,
            customerName = order.customerName, customerPhone = order.customerPhone,
            servedBy = order.servedBy.ifBlank { state.activeStaff.name },
            orderNo = dailyOrderNo(order.id, state.ordersList.map { it.id }),
            receiptDesign = state.activeInvoiceDesign,
            showPrices = true
        )
        // Each printer is tried on its own, so one failing printer does not stop the others.
        for (printer in printers) {
            // The receipt is rendered as a bitmap sized to the printer's dot width;
            // a failed render counts as a failed print.
            val bmp: MonoImage? = try {
                ReceiptRenderer.render(printer.dotsWidth) { c ->
                    ReceiptLayout.drawInvoice(c, info)
                }
            } catch (_: Throwable) { null }
            // Only a rendered bitmap that sendRasterPrintData accepts counts as printed; every
            // other outcome is logged with the order id and printer name.
            if (bmp != null && PrinterUtils.sendRasterPrintData(printer.address, bmp)) continue
            HealthLog.error("Desk bill for ${order.id} did not print on ${printer.name}")
        }
    }

    /** Source label for a car delivery order, with the optional car number and mobile number. */
    private fun carDeliverySource(car: String, mobile: String): String {
        // Blank parts are left out: car " AB 12 " with a blank mobile gives "Car Delivery (AB
        // 12)", and adding mobile "555" gives "Car Delivery (AB 12) · 555".
        val plate = if (car.isNotBlank()) " (${car.trim()})" else ""
        val tel = if (mobile.isNotBlank()) " \u00b7 ${mobile.trim()}" else ""
        return "Car Delivery$plate$tel"
    }

    /** Sends the active cart to the kitchen as a KOT order and records it in the orders list. */
    fun createActiveKotOrder() {
        // Car delivery orders are not tied to a table.
        val selectedTable = if (_uiState.value.isCarDelivery) null else _uiState.value.selectedTable
        val cart = _uiState.value.activeCart
        reportQrChanges(selectedTable?.id, cart)

        // The empty-cart message is picked by currentLanguage, with English as the default.
        if (cart.isEmpty()) {
            val lang = _uiState.value.currentLanguage
            showSnackBar(
                if (lang == "Bengali") "অর্ডার করার জন্য কোনো আইটেম যোগ করা হয়নি!"
                else if (lang == "Arabic") "السلة فارغة! يرجى إضافة عناصر أولاً"
                else "Active order is empty! Please add items first."
            )
            return
        }

        val editingId = _uiState.value.activeEditingOrderId
        // A table that already has an open order adds to it instead of starting a second
        // one; an id that points to an order that is no longer open is ignored.
        val sheetId = selectedTable?.let { t ->
            _uiState.value.tableOrderIds[t.id]
                ?.takeIf { id -> _uiState.value.ordersList.find { it.id == id }?.isOpen == true }
        }
        // An order being edited wins over the table's open order, and a fresh id is drawn only
        // when neither exists.
        val currentOrderId = editingId ?: sheetId ?: nextOrderId()

        // Only a brand-new order counts as new; an edit or an open table order does not.
        printKotAndCashierCopy(
            isNew = editingId == null && sheetId == null && (selectedTable == null || !_uiState.value.kotOnlyForTables),
            overrideOrderId = currentOrderId
        )
        cameraShot(
            "Print KOT",
            currentOrderId,
            if (selectedTable != null)
                "Table ${selectedTable.number} (${selectedTable.name})"
            else
                "Takeaway / Parcel",
            cart,
            _uiState.value.grandTotal
        )

        // Everything below runs inside one state update, so the order, the table map and the table
        // list change together.
        _uiState.update { state ->
            val subTotal = state.grandTotal
            // Locale.ENGLISH keeps the decimal point, so 12.5 becomes "OMR 12.500", the form
            // printDeskBill later parses back into a number.
            val totalAmountStr = String.format(Locale.ENGLISH, "OMR %.3f", subTotal)
            val itemsRecords = state.activeCart.map {
                OrderItemRecord(it.menuItem.name, it.quantity, it.menuItem.price, it.notes)
            }
            val itemsStr = state.activeCart.joinToString(", ") { "${it.menuItem.name} x${it.quantity}" }

            // A cart whose quantities add up to zero or less voids the order instead of
            // sending it, and frees its table.
            val clearedOrderIsCancelled =
                state.activeCart.isNotEmpty() && state.activeCart.sumOf { it.quantity } <= 0

            val editedOrder = state.ordersList.find { it.id == currentOrderId }
            // An existing order keeps its creation time; a new one gets a fresh stamp.
            val bornAt = (editedOrder?.createdAt?.takeIf { it > 0L }) ?: billStamp()
            val sendStatus = if (clearedOrderIsCancelled) "Cancelled" else "Preparing KOT"
            val freshOrder = OrderRecord(
                id = currentOrderId,
                tableName = if (selectedTable != null)
                    "Table ${selectedTable.number} (${selectedTable.name})"
                else if (state.isCarDelivery)
                    carDeliverySource(state.carNumber, state.carMobile)
                else
                    "Takeaway / Parcel",
                items = itemsStr,
                itemsList = itemsRecords,
                totalAmount = totalAmountStr,
                paymentMode = "Pending",
                hasDue = false,
                status = sendStatus,
                timestamp = "Just now",
                createdAt = bornAt,
                taxAmount = state.taxAmount,
                branchId = state.branchId,
                branchName = state.branchName,
                servedBy = editedOrder?.servedBy.takeUnless { it.isNullOrBlank() } ?: state.activeStaff.name,
            )

            // The new record goes to the front and replaces any earlier record with the same id,
            // so an edit never leaves a duplicate.
            val updatedOrdersList = listOf(freshOrder) + state.ordersList.filter { it.id != currentOrderId }

            // Keep the table's cart, or drop it when the order is voided.
            val updatedTableOrders = if (selectedTable != null) {
                if (clearedOrderIsCancelled) {
                    state.tableOrders - selectedTable.id
                } else {
                    state.tableOrders.toMutableMap().apply { put(selectedTable.id, cart) }
                }
            } else {
                state.tableOrders
            }

            val updatedTables = if (selectedTable != null) {
                state.tables.map { t ->
                    if (t.id == selectedTable.id) {
                        if (clearedOrderIsCancelled) {
                            // Free the table when its order is voided.
                            t.copy(
                                status = TableStatus.AVAILABLE,
                                occupiedCount = 0,
                                occupiedAt = null
                            )
                        } else {
                            t.copy(
                                status = TableStatus.OCCUPIED,
                                occupiedCount = 1
                            )
                        }
                    } else t
                }
            } else {
                state.tables
            }
            
            // Remove table from active orders IDs map if its order is cancelled
            val updatedTableOrderIds = if (selectedTable != null) {
                if (clearedOrderIsCancelled) {
                    state.tableOrderIds - selectedTable.id
                } else {
                    // Map plus a pair overwrites the table's earlier id, so each table points to
                    // at most one order.
                    state.tableOrderIds + (selectedTable.id to currentOrderId)
                }
            } else {
                state.tableOrderIds
            }

            // After sending, the cart, discount, tip, car details, selected table and editing id
            // all reset, so the next order starts clean.
            state.copy(
                orders = updatedOrdersList,
                tableOrders = updatedTableOrders,
                activeCart = emptyList(),
                appliedDiscountType = null,
                activeTipPct = 0.0,
                activeTipAmount = 0.0,
                isCarDelivery = false,
                carNumber = "",
                carMobile = "",

                tables = updatedTables,
                tableOrderIds = updatedTableOrderIds,
                selectedTable = null,
                activeEditingOrderId = null
            )
        }
        // The record is read back from the updated state, because the update block has already
        // replaced it.
        val freshlySent = _uiState.value.ordersList.find { it.id == currentOrderId }
        freshlySent?.let { pushOrderTagged(it) }
        // The whole orders list is saved under savedEmail before the server backup is scheduled.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()

        val clearedAsCancelled = _uiState.value.ordersList
            .find { it.id == currentOrderId }?.isCancelled == true
        // A voided order gets its own message and skips the sent-to-kitchen message.
        if (clearedAsCancelled) {
            showSnackBar("🚫 Order cancelled: the kitchen was told, the table is free and it is listed in Reports under Cancelled.")
            return
        }

        val lang = _uiState.value.currentLanguage
        showSnackBar(
            if (lang == "Bengali") "✅অর্ডার সফলভাবে কিচেনে পাঠানো হয়েছে ও অর্ডার তালিকায় যুক্ত হয়েছে!"
            else if (lang == "Arabic") "✅ تم إرسال الطلب وإضافته إلى القائمة بنجاح!"
            else "✅ Order Sent to Kitchen & Added to Orders List!"
        )
    }

    /**
     * KOT and completion are done only through createActiveKotOrder, and only when the licence
     * check passes.
     */
    fun printKotAndCompleteOrder() {
        if (licenseBlocks()) return
        createActiveKotOrder()
    }

    /**
     * Pays the active order in cash right away, unless the payment entry screen
     * takes over the payment.
     */
    fun quickCashPayment() {
        if (licenseBlocks()) return
        // Payment needs both a valid licence and the quickPay permission, and both are checked
        // before the cart is looked at.
        if (denied(_uiState.value.perms.quickPay)) return
        if (_uiState.value.activeCart.isEmpty()) {
            showSnackBar("Active order is empty!")
            return
        }
        // When the payment entry screen opens, it handles the payment and this method stops.
        if (openPaymentEntry(startWithCard = false, printBill = true)) return
        // The total is read before completePayment runs, so the message shows the same amount that
        // was passed to it.
        val finalTotal = _uiState.value.grandTotal
        completePayment(PaymentMode.CASH, finalTotal)
        // Three decimals with a dot, for example 4.2 becomes "4.200".
        val totalCash = String.format(Locale.ENGLISH, "%.3f", finalTotal)
        showSnackBar("💵 Cash Payment of OMR $totalCash Completed & Cashier Copy Printed!")
    }


}
