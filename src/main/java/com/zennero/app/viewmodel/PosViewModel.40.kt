/*
 * Ends a sale in the point-of-sale screen state and puts returned stock back. finalizePayment
 * turns the active cart into a paid order record, updating a held order or adding a new one, then
 * frees the table and clears the cart. restoreStock adds returned quantities back to stock-tracked
 * menu items. Both read and replace the shared _uiState snapshot through update. restoreStock then
 * refreshes the filtered menu and syncs the catalog. finalizePayment prints or opens the drawer
 * first, then deducts stock, pushes and saves orders, backs up, and may send a PDF bill on a
 * background thread.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.TableStatus
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /**
     * Puts the quantities of returned order lines back into the stock of
     * stock-tracked menu items (a size suffix such as " (Small)" is ignored).
     */
    private fun restoreStock(lines: List<OrderItemRecord>) {
        // The pattern strips a trailing size tag, so "Latte (Large)" and "Latte" count as the same
        // item.
        val sizeSuffix = Regex(" \\((Small|Medium|Large)\\)$")
        // Keys are trimmed and lowercased. For example, lines "Tea (Small)" x2 and "tea" x1 become
        // {"tea": 3}.
        val grouped = lines.groupBy {
            sizeSuffix.replace(it.name, "").trim().lowercase()
        }.mapValues { it.value.sumOf { l -> l.quantity } }

        val items = _uiState.value.allMenuItems
        // With no menu loaded there is nothing to restore, so no state update or cloud sync
        // happens.
        if (items.isEmpty()) return

        // This check returns early when no tracked item matches, which skips the state update and
        // the catalog sync.
        val hasAny = items.any { it.trackStock && grouped.containsKey(it.name.trim().lowercase()) }
        if (!hasAny) return

        val newAll = items.map { item ->
            if (!item.trackStock) return@map item
            // The menu name is normalized the same way as the group keys. Items with no returned
            // lines stay unchanged. A stock of 5 with 3 returned becomes 8.
            val qty = grouped[item.name.trim().lowercase()] ?: return@map item
            item.copy(stock = item.stock + qty)
        }

        _uiState.update { it.copy(allMenuItems = newAll) }
        // The filtered list is derived from allMenuItems, so it is recomputed after the update.
        updateFilteredMenuItems()
        syncCatalogWithCloud()
    }

    /**
     * Finalizes the payment and clears the active table/cart.
     * If the order was already saved (dine-in KOT flow), updates the
     * existing record instead of creating a duplicate Order ID.
     */
    private fun finalizePayment(mode: PaymentMode, print: Boolean, printBill: Boolean = print, mixedCardSplit: Double = 0.0): String? {
        val state = _uiState.value
        // An empty cart returns null without printing, touching the drawer or changing state.
        if (state.activeCart.isEmpty()) return null

        val table = state.selectedTable
        reportQrChanges(table?.id, state.activeCart)
        // Does this sale update an existing (held) order or start a new one?
        val editing: String? = state.activeEditingOrderId
            ?: table?.let { state.tableOrderIds[it.id] }

        // Only update an existing order if it is still in the order list.
        val existingOrder = state.ordersList.find { it.id == editing }
        // If the resolved id is not found in ordersList, a fresh id is used and the sale is
        // treated as new.
        val orderId = existingOrder?.id ?: nextOrderId()
        val isNewOrder = existingOrder == null

        val openDrawer = mode == PaymentMode.CASH || mode == PaymentMode.MIXED
        val billForReceipt = printBill && state.printBillOnPay
        // KOT prints only for new orders, and the bill prints only when both flags allow it. For
        // example, a held order paid by card with printBill false prints nothing and opens no
        // drawer.
        if (print && (billForReceipt || isNewOrder)) {
            printKotAndCashierCopy(
                printInvoice      = billForReceipt,
                printKot          = isNewOrder,
                orderIdOverride   = orderId,
                openDrawer        = openDrawer,
                billViaAppIfNoPrinter = billForReceipt
            )
        } else if (openDrawer) {
            // This branch still opens the drawer for cash or mixed payments when nothing is
            // printed.
            openCashDrawer(quiet = true)
        }

        // One timestamp is taken here and reused for both createdAt and paidAt, so they match on
        // new orders.
        val backAt = billStamp()
        _uiState.update { s ->
            val newTableOrders = s.tableOrders.toMutableMap().apply { if (table != null) remove(table.id) }
            val newTableIds    = s.tableOrderIds.toMutableMap().apply { if (table != null) remove(table.id) }
            val updatedTables  = if (table != null) s.tables.map { if (it.id == table.id) it.copy(status = TableStatus.AVAILABLE, guests = 0) else it } else s.tables

            // Only the cash share is added. A MIXED total of 10.000 with 4.000 on card adds 6.000.
            // The coercion keeps the added amount from going negative if the card share exceeds
            // the total.
            val updatedTotalCash = when (mode) {
                PaymentMode.CASH -> s.totalCashCollected + s.grandTotal
                PaymentMode.MIXED -> s.totalCashCollected + (s.grandTotal - mixedCardSplit).coerceAtLeast(0.0)
                else -> s.totalCashCollected
            }

            val summary = s.activeCart.joinToString(", ") { "${it.menuItem.name} x${it.quantity}" }
            val orderLines = s.activeCart.map { OrderItemRecord(it.menuItem.name, it.quantity, it.menuItem.price, it.notes) }
            // The English locale forces a dot decimal separator whatever the device locale, so 2.5
            // becomes "OMR 2.500".
            val totalStr = "OMR ${"%.3f".format(Locale.ENGLISH, s.grandTotal)}"

            val updatedOrders = if (existingOrder != null) {
                // Update the existing held order
                s.ordersList.map { o ->
                    if (o.id == existingOrder.id) {
                        o.copy(
                            summary       = summary,
                            items         = orderLines,
                            total         = totalStr,
                            paymentMode   = mode.label,
                            isPaid        = true,
                            status        = "Paid & Completed",
                            time          = "Just now",
                            // A back-dated bill can only move the creation time earlier.
                            createdAt     = (o.createdAt.takeIf { it > 0 } ?: backAt).let {
                                // The original creation time is kept unless it is zero. With an
                                // override, the earlier value wins: an original of 1000 and a
                                // backAt of 800 give 800, but without an override 1000 stays.
                                if (s.billDateOverride != null) minOf(it, backAt) else it
                            },
                            taxAmount     = s.taxAmount,
                            branchId      = o.branchId.ifBlank { s.branchId },
                            branchName    = o.branchName.ifBlank { s.branchName },
                            servedBy      = o.servedBy.ifBlank { s.activeStaff.name },
                            mixedCardAmount = mixedCardSplit,
                            // Record WHO collected the money.
                            soldBy        = s.activeStaff.name,
                            customerName  = buildList { add(billCustomer(s).first.ifBlank { o.customerName }) }.first(),
                            customerPhone = billCustomer(s).second.ifBlank { o.customerPhone },
                            paidAt        = backAt
                        )
                    } else o
                }
            } else {
                // New in-and-out / delivery order
                val orderSource = if (s.isCarDelivery) carDeliverySource(s.carNumber, s.carMobile)
                                  else if (table != null) "Table ${table.number} (${table.name})" else "Takeaway"
                // The new record is placed before the existing orders, so the list stays newest
                // first.
                listOf(OrderRecord(
                    id = orderId,
                    source = orderSource,
                    summary = summary,
                    items = orderLines,
                    total = totalStr,
                    paymentMode = mode.label,
                    isPaid = true,
                    status = "Paid & Completed",
                    time = "Just now",
                    createdAt = backAt,
                    taxAmount = s.taxAmount,
                    branchId = s.branchId,
                    branchName = s.branchName,
                    servedBy = s.activeStaff.name,
                    mixedCardAmount = mixedCardSplit,
                    // POS sales are taken by the logged-in staff member.
                    soldBy = s.activeStaff.name,
                    customerName = billCustomer(s).first,
                    customerPhone = billCustomer(s).second,
                    paidAt = backAt
                )) + s.ordersList
            }

            // selectedTable is replaced by the freed copy, so the screen sees it as AVAILABLE with
            // zero guests instead of the old object.
            val clearedTable = table?.let { t -> updatedTables.find { it.id == t.id } }
            s.copy(
                tables          = updatedTables,
                selectedTable   = clearedTable,
                activeCart      = emptyList(),
                taxAmount       = 0.0,
                grandTotal      = 0.0,
                showPaymentDialog = false,
                totalCashCollected = updatedTotalCash,
                tableOrders     = newTableOrders,
                tableOrderIds   = newTableIds,
                ordersList      = updatedOrders,
                activeEditingOrderId = null,
                billDateOverride = null,
                isCarDelivery   = false,
                carNumber       = "",
                carMobile       = ""
            )
        }
        // The bill was backdated — persist the cleared override.
        if (backAt != 0L) LocalStore.updateConfig(mapOf("billDateOverride" to "0"))
        // Deduct stock unless this order had already been paid before.
        val firstPay = state.ordersList.none { it.id == editing && it.isPaid }
        // firstPay is read from the snapshot taken before the update. After the update this order
        // is marked paid and would block the deduction. With no editing id, none() is true, so
        // stock is deducted.
        if (firstPay) deductStock(state.activeCart)
        // The record is read back from the updated state, so the pushed copy is the one just
        // stored.
        _uiState.value.ordersList.find { it.id == orderId }?.let { pushOrderTagged(it) }

        // Log this sale against this device's camera.
        _uiState.value.ordersList.find { it.id == orderId }?.let {
            cameraShot(
                when {
                    // Order matters here: cash without a bill must be checked before the general
                    // cash case.
                    mode == PaymentMode.CASH && !printBill -> "Cash, No Bill"
                    mode == PaymentMode.CASH -> "Cash + Bill"
                    mode == PaymentMode.ONLINE -> "Online Pay"
                    mode == PaymentMode.DUE -> "Credit (Due)"
                    mode == PaymentMode.MIXED -> "Cash + Card"
                    else -> "Card Pay"
                },
                it.id, it.source, state.activeCart, state.grandTotal, it.servedBy
            )
        }

        // Persist the final, paid orders and schedule a server backup.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
        scheduleServerBackup()

        // Persist the cash drawer.
        saveCashDrawer()

        // ── WhatsApp the bill to the customer (if enabled) ───────────────
        // Prefer the saved customer profile's phone; fall back to a mobile
        // number typed on a car-delivery order. Build the PDF bill and
        // send it as a file.
        val customer = state.customers.firstOrNull { it.id == state.selectedCustomerId }
        // The selected customer was already read into customer, so clearing it here keeps the next
        // sale from inheriting it.
        _uiState.update { it.copy(selectedCustomerId = null) }
        // The pair is (display name, phone), and the name falls back to the phone when blank.
        val custPhone = customer
            ?.let { listOf(it.phone, "").firstOrNull { p -> p.isNotBlank() }?.let { ph -> it.name.ifBlank { ph } to ph } }
            ?: run {
                // Car orders: message the mobile number entered on the car-number form.
                val phone = if (state.isCarDelivery) state.carMobile else ""
                // A car order qualifies only if its mobile has at least six digits. Its display
                // name becomes "car " plus the car number.
                if (state.isCarDelivery && phone.trim().count { it.isDigit() } >= 6)
                    ("car " + state.carNumber.trim()).trim() to phone else null
            }
        if (state.whatsappBillEnabled && custPhone != null) {
            val e164 = WhatsApp.normalizePhone(custPhone.second, state.whatsappCountryCode)
            // Build the PDF off the main thread, then hand it to WhatsApp.
            showSnackBar("📲 Preparing the bill PDF for ${custPhone.first}...")
            // The thread works from the snapshot taken before the cart was cleared, so the PDF
            // reflects the paid cart.
            Thread {
                // Any failure building the PDF is printed and becomes a null path, which selects
                // the last message below.
                val path = runCatching { buildBillPdf(state, orderId) }.onFailure { it.printStackTrace() }.getOrNull()
                val ok = path != null && WhatsApp.sendFile(
                    e164, File(path), "${state.restaurantName} - Bill $orderId", state.autoSendPurchasePdf)
                showSnackBar(when {
                    ok -> "📲 Bill PDF sent to ${custPhone.first}"
                    path != null -> "Could not open WhatsApp for ${custPhone.first}. PDF saved: $path"
                    else -> "Could not make the bill PDF for ${custPhone.first}."
                })
            }.start()
        }

        // This returns before the background WhatsApp send finishes, so the caller never waits on
        // it.
        return orderId  // stable id the UI shows for "reprint bill"
    }

}
