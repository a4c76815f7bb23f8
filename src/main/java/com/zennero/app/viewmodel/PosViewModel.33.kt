/*
 * Keeps orders in sync and auto-prints mobile orders on a desktop till. Every pushed order goes to
 * the pending queue, to LAN peers and into a batch that a 150 ms debounced job sends to the server
 * backup. If there is no token or the send fails, the order falls back to the scheduled backup.
 * The phone's KOT outcome for each order is remembered and stamped into kotPrintedBy whenever that
 * order is pushed again. Incoming remote orders are filtered under the autoPrintedIds lock, then
 * printed per printer on a separate thread, with a desk bill for unpaid ones.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.AppPaths
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HealthLog
import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PendingOrders
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.RecordSync
import com.zennero.app.data.ServerBackup
import com.zennero.app.data.SyncStatus
import com.zennero.app.model.MenuItem
import com.zennero.app.model.MonoImage
import com.zennero.app.model.OrderItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.ReceiptInfo
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.model.kotPrinterWants
import com.zennero.app.model.phoneWaiterWants
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Its state is touched from coroutines, server callbacks and a raw Thread. For that reason
 * phoneKotState is a concurrent map and liveServerOrders is only read or written inside
 * synchronized blocks.
 */
class PosViewModel : ViewModel() {
    // Debounced job that sends the collected orders to the server backup.
    private var liveServerJob: Job? = null

    // Per order id, the phone's KOT state: "phone" = printed, "phone+bill" = printed and billed.
    private val phoneKotState = ConcurrentHashMap<String, String>()

    // Orders collected until the debounced job sends them in one batch.
    private val liveServerOrders = LinkedHashMap<String, OrderRecord>()

    // Orders created well before this moment are never auto-printed.
    private val appStartedAt = System.currentTimeMillis()

    // When off, phonePrintState() removes the main cash printer and unassigned printers
    // from the copy of the state used for auto-printing mobile orders.
    @get:JvmName("isAutoPrintMobile")
    var autoPrintMobile: Boolean = false
        set(on) {
            field = on
            // Every assignment is saved to the config as "true" or "false", even when the value
            // does not change.
            LocalStore.updateConfig(mapOf("autoPrintMobile" to on.toString()))
        }

    // Ids of remote orders already handled by auto-print (capped at 300).
    private val autoPrintedIds: MutableSet<String> = LinkedHashSet()

    // Order id -> time we started waiting for the phone to print its own ticket.
    private val awaitingPhone = HashMap<String, Long>()

    // Records the outcome of a phone KOT print and pushes the tagged order out again.
    private fun finishPhoneKot(orderId: String, ok: Boolean, billDone: Boolean) {
        val s = if (billDone) "phone+bill" else "phone"
        // On failure the entry is removed, so pushOrderTagged later sends the order without a tag.
        if (ok) phoneKotState[orderId] = s else phoneKotState.remove(orderId)
        val value = _uiState.value
        val record = value.ordersList.firstOrNull { it.id == orderId }
        if (record != null) {
            // A failed print is pushed with an empty kotPrintedBy, which clears any earlier tag.
            // Orders missing from ordersList are not pushed at all.
            pushOrderEverywhere(value.savedEmail, record.copy(kotPrintedBy = if (!ok) "" else s))
        }
    }

    // Push an order to the pending queue, the LAN and (debounced) the server backup.
    private fun pushOrderEverywhere(email: String, orderIn: OrderRecord) {
        // A blank orderNo is filled from the id, so every copy sent out carries a number.
        val s = orderIn.orderNo.ifBlank { dailyOrderNo(orderIn.id) }
        val record = if (s == orderIn.orderNo) orderIn else orderIn.copy(orderNo = s)
        // Without a saved email nothing is queued, sent over the LAN or backed up.
        if (email.isBlank()) return
        PendingOrders.add(record)
        SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
        // Android sends to its LAN target, while a desktop sends to its peers.
        if (!PlatformHooks.isDesktop()) LanSync.send(record) else LanSync.sendToPeers(record)
        synchronized(liveServerOrders) {
            // The map is keyed by id, so pushing order A twice and order B once within the window
            // sends two records, each in its latest version.
            liveServerOrders[record.id] = record
        }
        // Cancelling the earlier job restarts the 150 ms wait. Its orders stay in the map, so the
        // new job sends them.
        liveServerJob?.cancel()
        liveServerJob = viewModelScope.launch {
            delay(150L)
            val list = synchronized(liveServerOrders) {
                // The batch is copied and cleared under the lock, so any order added afterwards
                // goes into the next batch.
                liveServerOrders.values.toList().also { liveServerOrders.clear() }
            }
            // The batch is empty when an earlier job has already taken the orders.
            if (list.isEmpty()) return@launch
            FirebaseManager.backupToken { token ->
                if (token == null) {
                    // The batch has left the map but is still in PendingOrders, so the scheduled
                    // backup can send it.
                    scheduleServerBackup()
                    return@backupToken
                }
                // The platform label is "android" when dataRoot is set and "pc" otherwise.
                ServerBackup.sendOrdersNow(email, token, if (AppPaths.dataRoot != null) "android" else "pc", list) { ok ->
                    if (ok) {
                        // Only this batch is confirmed. Orders queued meanwhile stay pending.
                        PendingOrders.confirmed(list)
                        SyncStatus.pending.value = PendingOrders.count() + RecordSync.pendingCount()
                    } else {
                        // The callback may run outside the coroutine, so the fallback is launched
                        // in a new coroutine.
                        viewModelScope.launch { scheduleServerBackup() }
                    }
                }
            }
        }
    }

    // Push an order, tagged with the phone's KOT state when one is known.
    private fun pushOrderTagged(order: OrderRecord) {
        val s = phoneKotState[order.id]
        pushOrderEverywhere(_uiState.value.savedEmail, if (s != null) order.copy(kotPrintedBy = s) else order)
    }

    // Printer copy of the state for auto-printing mobile orders: keeps 'WIN:' printers and
    // category-assigned printers that are not the main cash printer. No-op when autoPrintMobile is on.
    fun phonePrintState(s: PosUiState): PosUiState {
        // The state is returned as is, so every printer stays available.
        if (autoPrintMobile) return s
        return s.copy(printersList = s.printersList.filter {
            // A "WIN:" printer is kept even when it is the main cash printer. A main cash printer
            // with categories is dropped, and so is any other printer without categories.
            it.address.startsWith("WIN:") || (!it.isMainCashPrinter && it.assignedCategories.isNotEmpty())
        })
    }

    // Auto-print newly arrived remote orders of this branch on a desktop: kitchen tickets
    // per printer plus a desk bill for unpaid ones, on a background thread.
    private fun autoPrintRemoteOrders(remote: List<OrderRecord>, knownBefore: Set<String>) {
        if (!PlatformHooks.isDesktop()) return
        if (remote.isEmpty() || licenseBlocks()) return
        val s = phonePrintState(_uiState.value)
        // With no usable printers nothing is marked either, so these orders can still be printed
        // on a later call.
        if (s.printersList.isEmpty()) return

        val now = System.currentTimeMillis()
        var marked = false
        val toPrint = ArrayList<OrderRecord>()
        val kotOnly = ArrayList<OrderRecord>()
        // awaitingPhone is only changed inside this lock as well.
        synchronized(autoPrintedIds) {
            remote.forEach { o ->
                if (o.id in autoPrintedIds) return@forEach
                // already known orders are skipped unless still waiting for the phone
                if (o.id in knownBefore && o.id !in awaitingPhone) return@forEach
                if (o.branchId != s.branchId || o.itemsList.isEmpty()) return@forEach
                // 120_000 ms is two minutes, so a backlog of older orders loaded after a restart
                // is not printed.
                if (o.createdAt < appStartedAt - 120_000L) return@forEach
                when (o.kotPrintedBy) {
                    "phone+bill" -> {
                        // phone printed its ticket and its bill — nothing to print here
                        awaitingPhone.remove(o.id)
                        autoPrintedIds += o.id
                    }
                    "phone?" -> {
                        // phone is expected to print; wait up to 20 s, then print here
                        val first = awaitingPhone.getOrPut(o.id) { now }
                        // If the order is first seen at t, a call at t+5 s skips it and a call at
                        // t+21 s prints it. The order stays eligible in between because
                        // awaitingPhone overrides knownBefore.
                        if (now - first < 20_000L) return@forEach
                        awaitingPhone.remove(o.id)
                        autoPrintedIds += o.id
                        toPrint += o
                    }
                    "pc" -> {
                        // The PC already printed it, so the order is only marked as handled.
                        awaitingPhone.remove(o.id); autoPrintedIds += o.id
                    }
                    "phone" -> {
                        // phone printed the kitchen ticket; only the desk bill of an unpaid order is left
                        awaitingPhone.remove(o.id); autoPrintedIds += o.id
                        if (!o.isPaid) kotOnly += o
                    }
                    else -> {
                        awaitingPhone.remove(o.id); autoPrintedIds += o.id; toPrint += o
                    }
                }
                // Set whenever an order reaches this point, so the set is trimmed and saved only
                // when something changed.
                marked = true
            }
            if (marked) {
                // A LinkedHashSet iterates in insertion order, so first() is the oldest id. The
                // 300 newest are kept and saved as one comma-joined string.
                while (autoPrintedIds.size > 300) autoPrintedIds.remove(autoPrintedIds.first())
                LocalStore.updateConfig(mapOf("autoPrintedIds" to autoPrintedIds.joinToString(",")))
            }
        }
        if (toPrint.isEmpty() && kotOnly.isEmpty()) return

        // daily numbers are counted against all orders in the state
        val allIds = s.ordersList.map { it.id }

        // Printing runs on its own thread over the snapshot, so slow printers do not hold up the
        // caller.
        Thread {
            kotOnly.forEach { o -> printDeskBill(o, s) }

            toPrint.forEach { o ->
            // map the saved lines onto menu items: exact name first, then "<name> (" prefix
            val items = o.itemsList.map { li ->
                val known = s.allMenuItems.firstOrNull { it.name.equals(li.name, true) }
                    ?: s.allMenuItems.firstOrNull { li.name.startsWith(it.name + " (", true) }
                // A line with no matching menu item becomes an ad-hoc item with its name and unit
                // price. Its id is taken from the hash of the name.
                OrderItem(
                    known ?: MenuItem("m_" + li.name.hashCode(), li.name, "", li.unitPrice),
                    li.quantity)
            }
            val n = dailyOrderNo(o.id, allIds)

            s.printersList.forEach { p ->
                if (!phoneWaiterWants(p, s.printersList, o.servedBy)) return@forEach
                val pItems = items.filter { ci ->
                    val cat = s.categories.firstOrNull { it.id == ci.menuItem.categoryId }?.name
                    // An item whose category is not found goes to every printer that has any
                    // assigned categories.
                    if (cat == null) p.assignedCategories.isNotEmpty()
                    else kotPrinterWants(p, s.printersList, cat, ci.menuItem.subCategory)
                }
                if (pItems.isNotEmpty()) {
                    // Orders with no waiter named print the active staff member instead.
                    val servedBy = o.servedBy.ifBlank { s.activeStaff.name }
                    val info = ReceiptInfo(
                        orderId = o.id, tableNumber = o.source,
                        subCategoryOrder = pItems, totalAmount = pItems.sumOf { it.totalPrice },
                        restaurantName = s.restaurantName, printerName = p.name,
                        servedBy = servedBy, dailyOrderNo = n, isArabic = s.currentLanguage == "Arabic")
                    val bytes: MonoImage? = try {
                        ReceiptRenderer.render(p.dotsWidth) { canvas ->
                            ReceiptLayout.drawKot(canvas, info)
                        }
                    } catch (e: Throwable) {
                        // A render error becomes null. One bad ticket is then logged without
                        // ending the thread, and the remaining printers and orders still print.
                        null
                    }
                    if (bytes == null) {
                        HealthLog.error("Could not draw the kitchen ticket for mobile order ${o.id}")
                    } else if (!PrinterUtils.sendRasterPrintData(p.address, bytes)) {
                        HealthLog.error("Mobile order ticket did not print on ${p.name}")
                        showSnackBar(
                            "⚠️ Kitchen ticket of order #$n did NOT print on ${p.name}. Check the printer, then press Print KOT on that order.")
                        ringBell()
                    }
                }
            }
            // The desk bill of an unpaid order prints after all its kitchen tickets.
            if (!o.isPaid) printDeskBill(o, s)
            }
        }.start()
    }

    // Mark ids as already auto-printed without printing them.
    private fun noAutoPrint(ids: List<String>) {
        synchronized(autoPrintedIds) {
            // The same lock and the same 300 cap apply here, but the set is not saved to the
            // config.
            autoPrintedIds.addAll(ids)
            while (autoPrintedIds.size > 300) autoPrintedIds.remove(autoPrintedIds.first())
        }
    }
}
