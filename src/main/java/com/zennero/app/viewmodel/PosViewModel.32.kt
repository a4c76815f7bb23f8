/*
 * Builds and prints customer bills and orders reports from one snapshot of the UI state, sending
 * each printout straight to the configured printers. Every print method picks its printers the
 * same way: main cash printers first, else the first printer in the list. It renders a raster
 * image per printer at that printer's width and sends it from a background thread. When no printer
 * accepts a bill, it tries the platform's in-app print hook, and it reports the outcome through
 * the snack bar. The orders report also starts a second thread that mails a PDF copy, and the
 * paid-bill re-print is gated by a short code taken from the order id.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.BossMail
import com.zennero.app.data.HealthLog
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.phoneWaiterWants

class PosViewModel : ViewModel() {

    /** Print the customer's unpaid bill on the main cash printer, or on the
     *  printers the phone waiter wants when there are any. */
    fun printCheckBill() {
        // Every field of the bill is read from this single state snapshot on the calling thread,
        // so state changes made while the print thread runs do not alter the printout.
        val s = _uiState.value
        val items = s.activeCart
        if (items.isEmpty()) {
            showSnackBar("No items on the bill to print.")
            return
        }
        // Main cash printer = bill printer
        val mainPrinters = s.printersList.filter { it.isMainCashPrinter }
        // If no printer is flagged as main cash printer, the first configured printer is used
        // instead; with no printers at all the list is empty and only the in-app fallback below
        // can print.
        val printTargets = mainPrinters.ifEmpty { s.printersList.take(1) }
        // Prefer the printers the phone waiter wants; else the main targets.
        val phoneWaiterTargets = printTargets.filter { phoneWaiterWants(it, s.printersList, s.activeStaff.name) }
        // The phone-waiter filter only narrows the main targets and never adds other printers, so
        // the fallback keeps at least the original targets.
        val targets = phoneWaiterTargets.ifEmpty { printTargets }
        // Order id of the bill; empty for a fresh cart (the order number then shows as "-").
        val checkOrderId = s.activeEditingOrderId
            ?: s.selectedTable?.let { s.tableOrderIds[it.id] }
            ?: ""
        val servedBy  = s.activeStaff.name
        // Car delivery takes priority over any selected table, and a cart with neither is labelled
        // "Takeaway".
        val billSource = if (s.isCarDelivery) "Car Delivery"
                         else s.selectedTable?.name ?: "Takeaway"
        val billSubtotal   = s.subtotal
        val billTax        = s.taxAmount
        val billDiscount   = s.calculatedDiscount
        // The bill total is the calculated grand total.
        val billGrandTotal = s.grandTotal
        val billTaxPct     = s.taxPercentage
        val billRestName   = s.invoiceName
        val billArName     = s.invoiceNameAr
        val billBranch     = s.invoiceBranchLine
        val billPhone      = s.invoicePhone
        val billVat        = s.vatId
        val billFooter     = s.receiptFooterNote
        val billLogoPath   = s.invoiceLogoPath
        val billQrPath     = s.payQrPath
        // Car-delivery plate + mobile print on the customer's bill too.
        val billCarNo      = if (s.isCarDelivery) s.carNumber.trim() else ""
        val billCarMobile  = if (s.isCarDelivery) s.carMobile.trim() else ""
        // Customer name + phone for the bill.
        val _billCustomerName  = billCustomer(s).first
        val _billCustomerPhone = billCustomer(s).second
        val _billOrderNoDisp = if (checkOrderId.isNotBlank()) dailyOrderNo(checkOrderId) else "-"

        val billInfo = com.zennero.app.model.ReceiptInfo(
            orderId        = checkOrderId,
            tableName      = billSource,
            items          = items,
            subtotal       = billSubtotal,
            taxAmount      = billTax,
            discount       = billDiscount,
            totalAmount    = billGrandTotal,
            taxPercentage  = billTaxPct,
            restaurantName = billRestName,
            restaurantNameAr = billArName,
            branchLine     = billBranch,
            phone          = billPhone,
            vatId          = billVat,
            customFooter   = billFooter,
            logoPath       = billLogoPath,
            qrPath         = billQrPath,
            carNumber      = billCarNo,
            carMobile      = billCarMobile,
            customerName   = _billCustomerName,
            customerPhone  = _billCustomerPhone,
            cashierName    = servedBy,
            orderNo        = _billOrderNoDisp,
            design         = s.activeInvoiceDesign,
            showAmounts    = true
        )

        // Each target is rendered at its own dotsWidth, so a 58 mm and an 80 mm printer each get
        // an image that fits. A render failure yields null and skips only that printer.
        Thread {
            var anyOk = false
            for (printer in targets) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(widthDots = printer.dotsWidth) { canvas ->
                        com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, billInfo)
                    }
                } catch (_: Throwable) { null }
                // anyOk becomes true as soon as one printer accepts the data, and later failures
                // do not reset it.
                if (mono != null && com.zennero.app.model.PrinterUtils.sendRasterPrintData(printer.address, mono)) anyOk = true
            }
            // No printer answered → fall back to printing through the app (not on desktop).
            if (!anyOk && !PlatformHooks.isDesktop() && PlatformHooks.printViaApp != null) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(
                        widthDots = targets.firstOrNull()?.dotsWidth ?: 384
                    ) { canvas -> com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, billInfo) }
                } catch (_: Throwable) { null }
                if (mono != null) {
                    // invoke can return null through the safe call, and "== true" counts that,
                    // false or a thrown error all as not sent.
                    val sent = try { (PlatformHooks.printViaApp?.invoke(mono, "Bill (unpaid)") == true) } catch (_: Throwable) { false }
                    if (sent) anyOk = true
                }
            }
            // The snack bar is the only report of the outcome, because the method has already
            // returned by the time the thread finishes.
            showSnackBar(if (anyOk) "🧾 Bill printed for the customer (UNPAID). Press Cash / Card when they pay."
                         else "No printer answered. Check the bill printer.")
        }.start()
    }

    // Print an orders report on the main cash printer and mail a PDF copy to the boss.
    fun printOrdersReport(orders: List<OrderRecord>, filterLabel: String, includeOrderList: Boolean = false) {
        val s = _uiState.value
        // An empty list stops before any printing or mailing starts.
        if (orders.isEmpty()) {
            showSnackBar("No orders to print.")
            return
        }
        val mainPrinters = s.printersList.filter { it.isMainCashPrinter }
        val printTargets = mainPrinters.ifEmpty { s.printersList.take(1) }
        // Unlike the bill print, this method stops here when no printer exists, so the boss mail
        // below is then not sent either.
        if (printTargets.isEmpty()) {
            showSnackBar("No printer set up. Add one under Settings > Multi-Printer Setup.")
            return
        }
        // These values are captured before the thread starts so the render lambda uses this
        // snapshot rather than later state.
        val billerName  = s.activeStaff.name
        val restName    = s.invoiceName
        val branchLine  = s.invoiceBranchLine
        Thread {
            var anyOk = false
            for (printer in printTargets) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(widthDots = printer.dotsWidth) { canvas ->
                        com.zennero.app.model.ReceiptLayout.drawOrdersReport(
                            c              = canvas,
                            restaurantName = restName,
                            branchLine     = branchLine,
                            filterLabel    = filterLabel,
                            orders         = orders,
                            billerName     = billerName,
                            includeList    = includeOrderList
                        )
                    }
                } catch (e: Throwable) { e.printStackTrace(); null }
                if (mono != null && com.zennero.app.model.PrinterUtils.sendRasterPrintData(printer.address, mono)) anyOk = true
            }
            showSnackBar(if (anyOk) "🧾 Orders report sent to the printer." else "No printer answered. Check the bill printer.")
        }.start()
        // Boss copy: the report as a PDF by mail.
        Thread {
            try {
                val summary = ReportExporter.exportOrdersPdf(
                    orders, filterLabel, s.restaurantName, s.branchName
                )
                // The order count covers every order, but the sales total sums only paid orders;
                // for example 5 orders with 3 paid show "Orders: 5 (paid 3)".
                val paid = orders.filter { it.isPaid }
                val oTotal = paid.sumOf { SalesReportCalculator.amountOf(it) }
                val body =
                    "${s.invoiceName}\n" +
                    "Orders report: $filterLabel\n" +
                    "Orders: ${orders.size} (paid ${paid.size})\n" +
                    "Total sales: OMR ${"%.3f".format(java.util.Locale.ENGLISH, oTotal)}\n" +
                    "Printed by: ${s.activeStaff.name}\n\n" +
                    "The full report (items sold, every order, cash / card / online totals) " +
                    "is attached as a PDF."
                // The result of exportOrdersPdf is passed as the attachment, and any message from
                // the mailer is shown in the snack bar.
                BossMail.sendPdf(
                    s.savedEmail,
                    s.invoiceName,
                    "Orders report · $filterLabel",
                    body,
                    summary,
                    mainCopyFor(s)
                ) { msg -> showSnackBar(msg) }
            } catch (e: Exception) {
                // Export or mail errors are only logged, so the user sees no message for them.
                HealthLog.error("Boss mail (orders report): ${e.message}")
            }
        }.start()
    }

    // --- PAID-BILL RE-PRINT -----------------------------------------------
    // The re-print PIN is the last 3 digits of the bill's order id.
    fun reprintCodeFor(orderId: String): String =
        orderId.filter { it.isDigit() }.takeLast(3)

    /** Re-print a PAID order's bill on the main cash printer. Returns an error
     *  message, or null once the print is started. Needs the last 3 digits of
     *  the bill number unless the PIN is switched off for "reprint". */
    fun reprintPaidBill(ord: OrderRecord, code: String): String? {
        // The code check runs unless "reprint" is in pinOff, and the input is trimmed, so " 847 "
        // matches. A wrong code returns the message and nothing prints.
        if ("reprint" !in _uiState.value.pinOff && code.trim() != reprintCodeFor(ord.id)) return "Wrong code. Use the last 3 digits of the bill number."
        val s = _uiState.value
        // The order's own branch (looked up, not used further).
        val ob = s.branches.firstOrNull { it.id == ord.branchId }
        val items = cartFromRecords(ord.itemsList, s.allMenuItems)
        // The stored total is stripped to digits and dots, so "OMR 12.500" parses as 12.5. When no
        // number can be parsed, the sum of the rebuilt items is used.
        val total = ord.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
            ?: items.sumOf { it.totalPrice }
        // The subtotal is always rebuilt from the items, not taken from the stored order.
        val sub = items.sumOf { it.totalPrice }
        // Parse the car plate + mobile back out of the stored source string.
        // source format: "Car Delivery (PLATE) · MOBILE"  or  "Table NN (table name)" / free text
        val isCar = ord.source.startsWith("Car Delivery")
        // For "Car Delivery (AB 123) · 91234567" this gives plate "AB 123" and mobile "91234567".
        // A missing "(" or " · " gives an empty string instead of the whole source.
        val carNo = if (isCar) ord.source.substringAfter("(", "").substringBefore(")", "").trim() else ""
        val carMo = if (isCar) ord.source.substringAfter(" · ", "").trim() else ""
        // Table name matched from the source; otherwise the source itself.
        val table = if (isCar) "Car Delivery"
                    else s.tables.firstOrNull { ord.source.startsWith("Table ${it.number} (") }?.name
                         ?: s.tables.firstOrNull { ord.source.equals(it.name, true) || ord.source.endsWith("(${it.name})") }?.name
                         ?: ord.source
        val fmtO: (Double) -> String = { "OMR " + "%.3f".format(java.util.Locale.ENGLISH, it) }
        // The first matching case wins. A recorded card part splits the total, e.g. total 10.000
        // with card 4.000 prints cash 6.000 and card 4.000. Other modes print one line, and
        // unknown modes print no payment lines.
        val payLines: List<Pair<String, String>> = when {
            // Actually split (card amount entered) - re-print the real cash/card split.
            ord.cardPart > 0.0005 -> listOf(
                "Cash received" to fmtO((total - ord.cardPart).coerceAtLeast(0.0)),
                "Card" to fmtO(ord.cardPart))
            ord.paymentMode.contains("card", true) -> listOf("Card" to fmtO(total))
            ord.paymentMode.equals("Cash", true) -> listOf("Cash received" to fmtO(total))
            else -> emptyList()
        }
        val info = com.zennero.app.model.ReceiptInfo(
            orderId        = ord.id,
            tableName      = table,
            items          = items,
            subtotal       = sub,
            taxAmount      = ord.taxAmount,
            // Discount recovered as sub + tax - total, never below 0.
            discount       = (sub + ord.taxAmount - total).coerceAtLeast(0.0),
            totalAmount    = total,
            taxPercentage  = s.taxPercentage,
            restaurantName = if (s.isBranchDevice()) s.invoiceName else s.restaurantName,
            restaurantNameAr = if (s.isBranchDevice()) s.invoiceNameAr else s.invoiceNameAr,
            branchLine     = s.invoiceBranchLine,
            phone          = s.invoicePhone,
            vatId          = s.vatId,
            customFooter   = s.receiptFooterNote,
            logoPath       = s.invoiceLogoPath,
            qrPath         = s.payQrPath,
            carNumber      = carNo,
            carMobile      = carMo,
            customerName   = ord.customerName,
            customerPhone  = ord.customerPhone,
            cashierName    = ord.servedBy.ifBlank { s.activeStaff.name },
            orderNo        = dailyOrderNo(ord.id),
            design         = s.activeInvoiceDesign,
            paymentLines   = payLines
        )
        // This uses the same main-cash-printer rule as the bill print, but without the
        // phone-waiter narrowing.
        val targets = s.printersList.filter { it.isMainCashPrinter }.ifEmpty { s.printersList.take(1) }
        Thread {
            var anyOk = false
            for (printer in targets) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(widthDots = printer.dotsWidth) { canvas ->
                        com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, info)
                    }
                } catch (e: Throwable) { null }
                if (mono != null && com.zennero.app.model.PrinterUtils.sendRasterPrintData(printer.address, mono)) anyOk = true
            }
            // No printer answered → fall back to printing through the app (not on desktop).
            if (!anyOk && !PlatformHooks.isDesktop() && PlatformHooks.printViaApp != null) {
                val mono = try {
                    com.zennero.app.model.ReceiptRenderer.render(
                        widthDots = targets.firstOrNull()?.dotsWidth ?: 384
                    ) { canvas -> com.zennero.app.model.ReceiptLayout.drawInvoice(canvas, info) }
                } catch (e: Throwable) { null }
                if (mono != null) {
                    val viaApp = try { PlatformHooks.printViaApp?.invoke(mono, "Bill ${info.orderNo}") == true } catch (e: Throwable) { false }
                    if (viaApp) anyOk = true
                }
            }
            showSnackBar(if (anyOk) "🖨️ Bill printed again." else "No printer answered. Check the bill printer.")
        }.start()
        // Null only means the print was started. Whether a printer answered is reported later
        // through the snack bar.
        return null
    }
}
