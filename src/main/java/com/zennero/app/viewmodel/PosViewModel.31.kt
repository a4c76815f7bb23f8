/*
 * Sends a cart's bill and kitchen tickets to network printers from one snapshot of the UI state,
 * taken on the calling thread. Before printing, it works out which units the kitchen has not yet
 * had, using per-name counts of units already sent and returns already saved. A background thread
 * then loops over the staff member's printers: the main cash printer gets the bill and can open
 * the drawer, and each printer gets the items its category routing takes. Phone-kitchen outcomes
 * are recorded per order id, and on a phone an unprinted bill can fall back to a print app.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.HealthLog
import com.zennero.app.data.PlatformHooks
import com.zennero.app.model.KotMark
import com.zennero.app.model.OrderItem
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.fullKotLines
import com.zennero.app.model.kotPrinterWants
import com.zennero.app.model.phoneWaiterWants

/**
 * Printing uses only values copied from the UI state before the thread starts, so edits made while
 * printing do not change what prints.
 */
class PosViewModel : ViewModel() {

    /**
     * Keyed by order id; a print call with phone-kitchen printers writes a marker value here on
     * the calling thread.
     */
    private val phoneKotState = java.util.concurrent.ConcurrentHashMap<String, String>()
    @Volatile private var nextBillPaymentLines: List<Pair<String, String>>? = null

    // Whether this printer's category routing takes the item.
    private fun makesItem(state: PosUiState, printer: PrinterConfig, item: OrderItem): Boolean =
        kotPrinterWants(
            printer = printer,
            allPrinters = state.printersList,
            category = state.categories.firstOrNull { it.id == item.menuItem.categoryId }?.name,
            subCategory = item.menuItem.subCategory
        )

    /**
     * Prints the bill (if asked), the kitchen ticket (if asked) and optionally opens the cash drawer.
     * The printing runs on a background thread.
     */
    fun printKotAndCashierCopy(
        printInvoice: Boolean,
        printKot: Boolean,
        orderIdOverride: String? = null,
        openDrawer: Boolean = false,
        billViaAppIfNoPrinter: Boolean = false
    ) {
        // Returns before any state is read, so a blocked call neither prints nor creates an order
        // id.
        if (licenseBlocks()) return
        val state = _uiState.value
        val currentCart = state.activeCart
        if (currentCart.isEmpty()) {
            showSnackBar("Cannot print KOT for an empty order!")
            return
        }

        // Snapshot everything now; the printing itself runs on a background thread.
        val isCar = state.isCarDelivery
        val tableName = when {
            isCar -> "Car Delivery"
            // A selected table with a null name still prints as takeaway.
            state.selectedTable != null -> state.selectedTable.name ?: "Takeaway"
            else -> "Takeaway"
        }
        // Car number and mobile stay blank unless the order is a car delivery, so they never print
        // on other tickets.
        val snapCarNo = if (isCar) state.carNumber.trim() else ""
        val snapCarMobile = if (isCar) state.carMobile.trim() else ""

        // The order id comes from the first of these that exists: the explicit override, the order
        // being edited, the selected table's open order, and only then a new id from nextOrderId.
        val targetOrderId = orderIdOverride ?: state.activeEditingOrderId ?: (state.selectedTable?.id?.let { state.tableOrderIds[it] } ?: nextOrderId())
        val tokenNo = dailyOrderNo(targetOrderId)
        val pendingLines = nextBillPaymentLines
        val isArabic = state.currentLanguage == "Arabic"
        val printers = state.printersList

        // Take off the units the kitchen already got (sale lines) or already saved as returns
        // (return lines); what is left of each line still needs a kitchen ticket.
        var retCountRemaining = sentUnits(state).toMutableMap()
        var retRemaining = savedReturns(state).toMutableMap()
        val splitItems = currentCart.mapNotNull { ci ->
            val key = ci.menuItem.name.lowercase()
            if (ci.quantity > 0) {
                // Example: a cart line of 3 with 2 sent gives sale 2, the budget drops to 0, and a
                // line of 1 remains; a second line with that name then gets nothing deducted.
                val sale = minOf(ci.quantity, retCountRemaining[key] ?: 0)
                retCountRemaining[key] = (retCountRemaining[key] ?: 0) - sale
                val saleLeft = ci.quantity - sale
                if (saleLeft > 0) ci.copy(quantity = saleLeft) else null
            } else {
                // Return lines carry negative quantities; example: -2 with 1 saved return gives
                // want 2, ret 1, and a line of -1 remains.
                val want = -ci.quantity
                val ret = minOf(want, retRemaining[key] ?: 0)
                retRemaining[key] = (retRemaining[key] ?: 0) - ret
                val retLeft = want - ret
                if (retLeft > 0) ci.copy(quantity = -retLeft) else null
            }
        }
        // When every unit was already sent or saved, the whole cart prints again instead of an
        // empty ticket.
        val effectiveCart = if (splitItems.isEmpty()) currentCart else splitItems

        // Marked lines of the whole cart against what was sent before, when something new is left
        // and something was sent already.
        val sentBefore = sentUnits(state)
        // Stays null on a first send or a full reprint, so those tickets carry no marks.
        val fullLines = if (splitItems.isNotEmpty() && sentBefore.isNotEmpty()) fullKotLines(currentCart, sentBefore) else null

        // Printers with assigned categories may also be served by a waiter's phone.
        val hasPhoneKitchen = printKot && !PlatformHooks.isDesktop &&
            printers.any { it.assignedCategories.isNotEmpty() }
        // Mark the phone-kitchen state before the print thread starts.
        if (hasPhoneKitchen) phoneKotState[targetOrderId] = "phone?"
        Thread {
            // Which category printers answer right now.
            val reachable = if (hasPhoneKitchen) {
                // Only printers with assigned categories are probed; when none answers, the
                // phone-kitchen outcome is reported as failed right away and printing still goes
                // on.
                val r = PrinterUtils.reachableNow(printers.filter { it.assignedCategories.isNotEmpty() }.map { it.address })
                if (r.isEmpty()) finishPhoneKot(targetOrderId, false)
                r
            } else emptySet()
            val myRole = state.activeStaff.name
            // A role scoped to specific printer(s) sends its copies only there; unscoped = all.
            val myPrinters = printers.filter { phoneWaiterWants(it, printers, myRole) }.ifEmpty { printers }
            var billPrinted = false    // did the bill actually reach a printer?
            var kotSentOk = false      // was a kitchen ticket attempted?
            var kotFailed = false      // a kitchen ticket reached no printer

            for (printer in myPrinters) {
                // ── Bill copy (main cash printer only) ──
                if (printer.isMainCashPrinter && printInvoice) {
                    val info = ReceiptInfo(
                        orderId = targetOrderId,
                        tableName = tableName,
                        cartItems = currentCart,
                        subtotal = state.subtotal,
                        taxAmount = state.taxAmount,
                        discountAmount = state.calculatedDiscount,
                        totalAmount = state.grandTotal,
                        taxPercentage = state.taxPercentage,
                        invoiceName = state.invoiceName,
                        invoiceNameAr = state.invoiceNameAr,
                        branchName = state.invoiceBranchLine,
                        invoicePhone = state.invoicePhone,
                        companyVat = state.vatId,
                        invoiceFooterMessage = state.receiptFooterNote,
                        invoiceLogoPath = state.invoiceLogoPath,
                        invoicePayQrPath = state.payQrPath,
                        carNumber = snapCarNo,
                        carMobile = snapCarMobile,
                        customerName = billCustomer(state).first,
                        customerPhone = billCustomer(state).second,
                        staffName = state.activeStaff.name,
                        dailyOrderNo = tokenNo,
                        invoiceDesign = state.activeInvoiceDesign,
                        paymentLines = pendingLines
                    )
                    val billBmp = try { ReceiptRenderer.render(printer.dotsWidth) { c -> ReceiptLayout.drawInvoice(c, info) } } catch (e: Throwable) { null }
                    if (billBmp != null) {
                        if (PrinterUtils.sendRasterPrintData(printer.address, billBmp)) billPrinted = true
                        else HealthLog.error("Bill did not print on ${printer.name}")
                    } else {
                        HealthLog.error("Could not draw the bill for printing")
                    }
                }

                // Open the drawer on the main cash printer when asked.
                if (printer.isMainCashPrinter && openDrawer) PrinterUtils.openCashDrawer(printer.address)

                // ── Kitchen ticket ──
                if (printKot) {
                    // Only a category printer missing from the probe result counts as unreachable;
                    // without phone-kitchen mode nothing is probed and reachable is empty.
                    val unreachable = hasPhoneKitchen && printer.assignedCategories.isNotEmpty()
                        && printer.address !in reachable
                    // When no printer takes any item by category, the main (or else the first)
                    // printer gets the whole slip.
                    val wholeSlip = myPrinters.none { p -> effectiveCart.any { makesItem(state, p, it) } }
                    val fallbackMain = myPrinters.firstOrNull { it.isMainCashPrinter }
                        ?: myPrinters.firstOrNull()
                    // Compared by address, so only one printer gets the whole slip even when
                    // several are marked as main.
                    val isMainTicketPrinter = wholeSlip && printer.address == fallbackMain?.address
                    val kot = if (isMainTicketPrinter) {
                        effectiveCart
                    } else {
                        effectiveCart.filter { item -> makesItem(state, printer, item) }
                    }
                    // An unreachable printer with items to print gets nothing sent, and the ticket
                    // is recorded as both tried and failed.
                    if (kot.isNotEmpty() && unreachable) {
                        // This kitchen printer did not answer: the ticket counts as tried and failed.
                        kotSentOk = true
                        kotFailed = true
                    } else if (kot.isNotEmpty()) {
                        // Marked lines scoped to this printer.
                        val lines = fullLines?.filter { (item, _) ->
                            isMainTicketPrinter || makesItem(state, printer, item)
                        }
                        // Lines marked CANCELLED still appear on the ticket but are left out of
                        // its total.
                        val total = if (lines != null) {
                            lines.filter { it.second != KotMark.CANCELLED }.sumOf { it.first.totalPrice }
                        } else {
                            kot.sumOf { it.totalPrice }
                        }
                        val info = ReceiptInfo(
                            orderId = targetOrderId,
                            tableName = tableName,
                            cartItems = kot,
                            totalAmount = total,
                            invoiceName = state.restaurantName,
                            branchName = printer.name,
                            carNumber = snapCarNo,
                            carMobile = snapCarMobile,
                            dailyOrderNo = tokenNo,
                            staffName = state.activeStaff.name,
                            isArabic = isArabic,
                            lineAnnotations = if (lines != null && lines.isNotEmpty()) lines else null
                        )
                        val kotBmp = try { ReceiptRenderer.render(printer.dotsWidth) { c -> ReceiptLayout.drawKot(c, info) } } catch (e: Throwable) { null }
                        // Set before drawing or sending, so a ticket that fails to draw still
                        // counts as tried.
                        kotSentOk = true
                        if (kotBmp != null) {
                            // A false result from sendRasterPrintData marks the kitchen tickets as
                            // failed but does not stop the loop; the remaining printers still get
                            // their copies.
                            if (!PrinterUtils.sendRasterPrintData(printer.address, kotBmp)) {
                                kotFailed = true
                                HealthLog.error("Kitchen ticket did not print on ${printer.name}")
                            }
                        } else {
                            kotFailed = true
                            HealthLog.error("Could not draw the kitchen ticket for printing")
                        }
                    }
                }
            }
            // Report whether the kitchen tickets and the bill printed.
            if (hasPhoneKitchen) finishPhoneKot(targetOrderId, kotSentOk && !kotFailed, billPrinted)

            // No printer took the bill on a phone: hand it to a print app.
            if (billViaAppIfNoPrinter && printInvoice && !billPrinted && !PlatformHooks.isDesktop && PlatformHooks.printViaApp != null) {
                val billMain = printers.firstOrNull { it.isMainCashPrinter } ?: printers.firstOrNull()
                // The main cash printer's width is used, else the first printer's; the fixed width
                // applies only when there are no printers.
                val billWidth = billMain?.dotsWidth ?: 384
                val info = ReceiptInfo(
                    orderId = targetOrderId,
                    tableName = tableName,
                    cartItems = currentCart,
                    subtotal = state.subtotal,
                    taxAmount = state.taxAmount,
                    discountAmount = state.calculatedDiscount,
                    totalAmount = state.grandTotal,
                    taxPercentage = state.taxPercentage,
                    invoiceName = state.invoiceName,
                    invoiceNameAr = state.invoiceNameAr,
                    branchName = state.invoiceBranchLine,
                    invoicePhone = state.invoicePhone,
                    companyVat = state.vatId,
                    invoiceFooterMessage = state.receiptFooterNote,
                    invoiceLogoPath = state.invoiceLogoPath,
                    invoicePayQrPath = state.payQrPath,
                    carNumber = snapCarNo,
                    carMobile = snapCarMobile,
                    customerName = billCustomer(state).first,
                    customerPhone = billCustomer(state).second,
                    staffName = state.activeStaff.name,
                    dailyOrderNo = tokenNo,
                    invoiceDesign = state.activeInvoiceDesign,
                    paymentLines = pendingLines
                )
                val billBmp = try { ReceiptRenderer.render(billWidth) { c -> ReceiptLayout.drawInvoice(c, info) } } catch (e: Throwable) { null }
                if (billBmp != null) {
                    // A missing hook, a false result and a thrown error all end as not ok, and
                    // each shows the same snack bar message.
                    val ok = try { PlatformHooks.printViaApp?.invoke(billBmp, "Bill #${tokenNo}") ?: false } catch (e: Throwable) { false }
                    if (!ok) showSnackBar("No printer answered and no print app was found on this phone.")
                } else HealthLog.error("Could not draw the bill for the print app")
            }
        }.start()
    }

}
