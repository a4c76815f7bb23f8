/*
 * Takes phone orders arriving over the LAN into the shared UI state and sorts each into one of
 * three cases: a new order, a change to a known unpaid order, or an update to one already paid.
 * New unpaid orders mark their table occupied, ring the bell and are auto-printed once. Changes
 * print kitchen tickets only for added quantities or changed notes. Printing runs off the calling
 * thread and walks every configured printer, routing dishes by category and reporting failures to
 * the health log and a snackbar. The stored copy is then passed to pushOrderTagged and the whole
 * list is saved.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.HealthLog
import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.model.MonoImage
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.model.kotPrinterWants
import com.zennero.app.model.phoneWaiterWants
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {

    /**
     * When false, every incoming id is passed to LanSync.markPhoneOrder; when true,
     * printNewPhoneOrder stamps new unprinted orders with kotPrintedBy "pc".
     */
    private var autoPrintMobile = false

    // Ids of phone orders already auto-printed; kept in insertion order so the oldest can be trimmed.
    private val autoPrintedIds = mutableSetOf<String>()

    // ── Phone-order ingest ────────────────────────────────────────────────
    private fun lanOrderReceivedInner(incoming: OrderRecord) {
        // Signature of an order's contents, used to tell whether anything changed.
        fun sig(record: OrderRecord): String =
            record.itemsList.joinToString("|") {
                // Names are compared case-insensitively, but line order counts, so the same dishes
                // listed in a different order give a different signature.
                it.name.lowercase(Locale.ROOT) + "x" + it.quantity + "@" + it.unitPrice + "#" + it.notes
            } + "=" + record.totalAmount

        if (!autoPrintMobile) {
            LanSync.markPhoneOrder(incoming.id)
        }
        // Taken before any update; it is used to find the stored copy and to check for printers
        // before the merge lands.
        val snapshot = _uiState.value
        if (licenseBlocks()) return

        val existing = snapshot.ordersList.firstOrNull { it.id == incoming.id }
        if (existing == null) {
            // New paid or empty orders are only listed, with no bell or print; the id is
            // re-checked inside the update so a concurrent ingest of the same id is not added
            // twice.
            if (!incoming.isPaid && incoming.itemsList.isNotEmpty()) {
                _uiState.update { s ->
                    s.copy(
                        tables = markTableFor(s.tables, incoming),
                        ordersList = listOf(incoming) + s.ordersList
                    )
                }
                ringBell()
                printNewPhoneOrder(incoming)
            } else {
                _uiState.update { s ->
                    if (s.ordersList.any { it.id == incoming.id }) s
                    else s.copy(ordersList = listOf(incoming) + s.ordersList)
                }
            }
        } else {
            // Once stored as paid, later copies are ignored entirely and nothing is saved or
            // pushed.
            if (existing.isPaid) return
            if (!incoming.isPaid) {
                // Quantities and notes already known per dish name.
                val prevQty = HashMap<String, Int>()
                for (r in existing.itemsList) {
                    val key = r.name.lowercase(Locale.ROOT)
                    // Lines sharing a name are summed, e.g. two "Tea" lines of 1 and 2 give tea =
                    // 3.
                    prevQty[key] = (prevQty[r.name.lowercase(Locale.ROOT)] ?: 0) + r.quantity
                }
                val prevNotes = HashMap<String, String>()
                for (r in existing.itemsList) {
                    // If several lines share a name, the last line's notes win.
                    prevNotes[r.name.lowercase(Locale.ROOT)] = r.notes
                }
                // Only the added quantities, or dishes whose notes changed.
                val added = incoming.itemsList.mapNotNull { r ->
                    val extra = r.quantity - (prevQty[r.name.lowercase(Locale.ROOT)] ?: 0)
                    // With stored tea = 3 and incoming tea = 5, the ticket gets tea x2. A line
                    // that did not grow is printed whole only if its non-blank notes differ from
                    // the stored ones; a reduced quantity prints nothing.
                    when {
                        extra > 0 -> r.copy(quantity = extra)
                        r.notes.isNotBlank() ->
                            if (r.notes == (prevNotes[r.name.lowercase(Locale.ROOT)] ?: "")) null else r
                        else -> null
                    }
                }
                val sameItems = sig(incoming) == sig(existing)
                // Returns without saving when items, status and printer stamp are unchanged; a
                // blank incoming kotPrintedBy counts as unchanged.
                if (sameItems && incoming.statusText == existing.statusText &&
                    (incoming.kotPrintedBy.isBlank() || incoming.kotPrintedBy == existing.kotPrintedBy)
                ) return

                // Keeps the first createdAt and orderNo, using the incoming ones only when the
                // stored values are 0 or blank.
                val createdAt = existing.createdAt.takeIf { it > 0L } ?: incoming.createdAt
                val orderNo = existing.orderNo.ifBlank { incoming.orderNo }
                val merged = incoming.copy(
                    createdAt = createdAt,
                    kotPrintedBy = incoming.kotPrintedBy.ifBlank { existing.kotPrintedBy },
                    orderNo = orderNo
                )
                _uiState.update { s ->
                    s.copy(ordersList = s.ordersList.map { if (it.id == merged.id) merged else it })
                }
                // The bell rings on any item change, even a pure reduction where added is empty.
                // Print state is re-read after the update so the daily number sees the merged
                // list.
                if (!sameItems && phonePrintState(snapshot).printersList.isNotEmpty()) {
                    ringBell()
                    val printState = phonePrintState(_uiState.value)
                    if (added.isNotEmpty()) {
                        // Runs on its own thread so ingest does not wait on network printers.
                        Thread { printKotForRecords(merged, added, printState) }.start()
                    }
                }
            } else {
                // A paid incoming copy replaces the stored one wholesale, without printing.
                _uiState.update { s ->
                    s.copy(ordersList = s.ordersList.map { if (it.id == incoming.id) incoming else it })
                }
            }
        }
        // Re-reads the list so the merged or kept copy is what gets pushed.
        _uiState.value.ordersList.firstOrNull { it.id == incoming.id }?.let { pushOrderTagged(it) }
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
    }

    private fun printNewPhoneOrder(order: OrderRecord) {
        if (order.isPaid || order.itemsList.isEmpty() || licenseBlocks()) return
        // Check-and-add happens under the lock, so only one of two concurrent calls for the same
        // id goes on to print.
        synchronized(autoPrintedIds) {
            if (autoPrintedIds.contains(order.id)) return
            autoPrintedIds.add(order.id)
            if (autoPrintMobile && order.kotPrintedBy.isBlank()) {
                _uiState.update { s ->
                    s.copy(ordersList = s.ordersList.map {
                        if (it.id == order.id) it.copy(kotPrintedBy = "pc") else it
                    })
                }
            }
            // mutableSetOf keeps insertion order, so first() is the oldest id; the set is trimmed
            // to 300 and stored as a comma-joined config value.
            while (autoPrintedIds.size > 300) {
                autoPrintedIds.remove(autoPrintedIds.first())
            }
            LocalStore.updateConfig(mapOf("autoPrintedIds" to autoPrintedIds.joinToString(",")))
        }
        // Printing starts after the lock is released and reads state at launch time.
        viewModelScope.launch(Dispatchers.Default) {
            val state = phonePrintState(_uiState.value)
            if (state.printersList.isNotEmpty()) {
                printKotForRecords(order, order.itemsList, state)
            }
        }
    }

    // Marks the table named in the order's source ("Table N (...") as occupied.
    private fun markTableFor(tables: List<RestaurantTable>, order: OrderRecord): List<RestaurantTable> =
        tables.map { table ->
            if (order.source.startsWith("Table " + table.number + " (") && table.status != TableStatus.OCCUPIED) {
                table.copy(status = TableStatus.OCCUPIED, guests = 1)
            } else table
        }

    internal fun printKotForRecords(order: OrderRecord, recs: List<OrderItemRecord>, state: PosUiState) {
        val cart = cartFromRecords(recs, state.allMenuItems)
        val orderNo = dailyOrderNo(order.id, state.ordersList.map { it.id })
        for (printer in state.printersList) {
            // Skips printers that do not serve this order's waiter.
            if (!phoneWaiterWants(printer, state.printersList, order.servedBy)) continue
            val items = cart.filter { item ->
                val categoryName = state.categories.firstOrNull { it.id == item.menuItem.categoryId }?.name
                // A dish whose category id matches no category goes to every printer that has any
                // assigned categories.
                if (categoryName == null) printer.assignedCategories.isNotEmpty()
                else kotPrinterWants(printer, state.printersList, categoryName, item.menuItem.subCategory)
            }
            if (items.isEmpty()) continue
            val waiter = order.servedBy.ifBlank { state.activeStaff.name }
            // Each printer's total covers only the dishes routed to it.
            var total = 0.0
            for (item in items) {
                total += item.totalPrice
            }
            val info = ReceiptInfo(
                order.id, order.source, items,
                total = total,
                restaurantName = state.restaurantName,
                printerName = printer.name,
                servedBy = waiter,
                orderNo = orderNo,
                isArabic = state.currentLanguage == "Arabic"
            )
            // A render failure becomes null and is handled like a failed send.
            val image: MonoImage? = try {
                ReceiptRenderer.render(printer.dotsWidth) { canvas -> ReceiptLayout.drawKot(canvas, info) }
            } catch (e: Throwable) {
                null
            }
            // Failure is reported per printer, so one bad printer does not stop the others.
            if (image != null && PrinterUtils.sendRasterPrintData(printer.address, image)) continue
            HealthLog.error("Added-dish ticket for " + order.id + " did not print on " + printer.name)
            showSnackBar(
                "\u26a0\ufe0f The added dishes of order " + order.id + " did NOT print on " +
                    printer.name + ". Check the printer."
            )
            ringBell()
        }
    }
}
