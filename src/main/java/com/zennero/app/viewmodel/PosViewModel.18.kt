/*
 * Handles remote orders for the point-of-sale screen. Table QR orders and offer or menu-link
 * orders are accepted into the active cart and customer, or rejected and cancelled by writing
 * status and trip fields through FirebaseManager.updateTableRequest, keyed by qrId and
 * qrBranchKey(). Sharing to a driver sends a WhatsApp message. When a driver and qrId exist, it
 * also stamps a fresh driver key on the request and records a DeliveryJob whose
 * "<requestId>_<manId>" id cancelDeliveryJob later splits. Each method reads _uiState.value as a
 * snapshot and changes state through update. The accept paths reset tab and payment state before
 * filling the cart and call finishTableRequest last.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.DeliveryJob
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import kotlinx.coroutines.flow.update
import java.util.Locale

/**
 * qrOrigins lives only in this instance, outside the UI state, so it is not part of any state
 * copy.
 */
class PosViewModel : ViewModel() {

    // tableId → origin of the QR order that was accepted at that table
    private val qrOrigins = HashMap<String, QrOrigin>()

    // Share an order on WhatsApp; when a driver is given, also bind a trip link
    // for him to the order and register his delivery job
    fun shareOfferOrderToDelivery(request: TableRequest, man: DeliveryMan?) {
        val s = _uiState.value
        // Always three decimals with Locale.ENGLISH, so the separator is a dot whatever the device
        // locale: 2.5 becomes "<symbol> 2.500".
        fun money(v: Double) = "${s.currencySymbol} ${"%.3f".format(Locale.ENGLISH, v)}"
        // Blank fields are left out entirely, and trim drops the trailing newline that the last
        // appendLine leaves.
        val msg = buildString {
            appendLine("*${s.restaurantName} - Delivery*")
            if (request.customerName.isNotBlank()) appendLine("Customer: ${request.customerName}")
            if (request.customerPhone.isNotBlank()) appendLine("Phone: ${request.customerPhone}")
            request.items.forEach { appendLine("${it.quantity} x ${it.name}") }
            appendLine("Total: ${money(request.total)}")
            if (request.note.isNotBlank()) appendLine("Note: ${request.note}")
            if (request.customerLocation.isNotBlank()) {
                appendLine("Location: ${request.customerLocation}")
            }
        }.trim()

        // Bind this driver's own trip link to the order
        val driverLink = run {
            // An empty link means the message below is sent without trip instructions, and the
            // request is not touched.
            if (man == null || s.qrId.isBlank()) return@run ""
            // A new key is made on every share, so sharing the same order again writes a new dk
            // and yields a different URL.
            val key = TableQr.newDriverKey()
            // The driver name is cut to 60 characters and the phone to digits and '+' (at most
            // 24). The write's result is discarded, so the link is built whatever its outcome.
            FirebaseManager
                .updateTableRequest(s.qrId, qrBranchKey(), request.id, mapOf(
                    "driverId" to man.id,
                    "driverName" to man.name.take(60),
                    "driverPhone" to man.phone.filter { it.isDigit() || it == '+' }.take(24),
                    "dk" to key,
                    "trip" to "assigned",
                    "tripAt" to System.currentTimeMillis()
                ))
            TableQr.driverUrl(s.qrId, qrBranchKey(), request.id, key)
        }

        // Register the job (id "<requestId>_<manId>", so cancelling can strip the suffix
        // back to the request id, and the same pair is not added twice)
        if (man != null && s.deliveryJobs.none { it.id == "${request.id}_${man.id}" }) {
            // The duplicate check reads the snapshot s taken at the start, not the state after
            // this update.
            _uiState.update { it.copy(
                deliveryJobs = it.deliveryJobs + DeliveryJob(
                    id = "${request.id}_${man.id}",
                    manId = man.id,
                    customerName = request.customerName,
                    customerPhone = request.customerPhone,
                    address = request.customerLocation,
                    total = request.total,
                    createdAt = System.currentTimeMillis()))
            }
            // Persisted only after the job is in the state, so the saved list includes it.
            saveDeliveryJobs()
        }

        // With no driver the phone is empty.
        val phone = man?.phone?.let { WhatsApp.normalizePhone(it, s.whatsappCountryCode) } ?: ""
        val body = if (driverLink.isNotBlank())
            "$msg\n\nOpen this link, press *Start trip*, and keep the page open so the customer can follow you:\n$driverLink"
        else msg
        if (!WhatsApp.open(phone, body)) showSnackBar("Could not open WhatsApp.")
    }

    // Accept an offer order: fill the cart from it so the cashier bills it.
    private fun acceptOfferOrder(request: TableRequest) {
        val s = _uiState.value
        // The license check comes before any state change, so a blocked license leaves the cart
        // and tab untouched.
        if (licenseBlocks()) return
        // Refusing a non-empty cart keeps the offer's lines from being merged into another bill.
        if (s.activeCart.isNotEmpty()) {
            showSnackBar("Finish or clear the current bill first, then add this offer order.")
            return
        }
        // activeTable is cleared because offer orders are billed as takeaway or delivery, not at a
        // table.
        _uiState.update {
            it.copy(
                activeTable = null,
                selectedTab = NavTab.DASHBOARD,
                activeHeldReceiptId = null,
                showPaymentDialog = false
            )
        }
        request.items.forEach { item ->
            val offer = s.offers.firstOrNull { "offer:${it.id}" == item.itemId }
            // Items with itemId "offer:<id>" are priced from the current offer rather than the
            // ordered price. Other ids resolve against the menu, and ids that resolve to nothing
            // add nothing.
            val itemModel = if (offer != null)
                MenuItem(item.itemId, offer.title, "", offer.price, titleAr = offer.titleAr)
            else MenuItem.resolve(s.allMenuItems, item.itemId)
            // addToCart is called once per unit, so a quantity of 3 makes three calls.
            if (itemModel != null) repeat(item.quantity) { addToCart(itemModel) }
        }
        // Select the customer matching the phone, or add a new one
        val phone = request.customerPhone.filter { it.isDigit() }
        if (phone.isNotBlank() || request.customerName.isNotBlank()) {
            // Lookup needs at least 6 digits and compares the last 8 digits in both directions, so
            // "96551234567" matches a stored "51234567".
            val existing = if (phone.length >= 6)
                _uiState.value.customers.firstOrNull {
                    val p = it.phone.filter(Char::isDigit)
                    p.isNotEmpty() && (p.endsWith(phone.takeLast(8)) || phone.endsWith(p.takeLast(8)))
                } else null
            if (existing != null) {
                selectCustomer(existing.id)
            } else {
                // Shorter phones still reach here and are stored with the new customer; a blank
                // name becomes "Offer customer".
                addCustomer(request.customerName.ifBlank { "Offer customer" }, phone)
            }
        }
        // Put the order's details on the first cart line as a note
        val detail = listOfNotNull(
            when {
                // Only linkType "P" counts as pickup; any other link type is labelled delivery.
                request.isLink && request.linkType == "P" -> "Menu link order (Pickup)"
                request.isLink -> "Menu link order (Delivery)"
                else -> "Offer order"
            },
            request.customerName.ifBlank { null },
            phone.ifBlank { null }?.let { "Tel $it" },
            request.customerLocation.ifBlank { null }?.let { "Location: $it" },
            request.note.ifBlank { null }?.let { "Customer: $it" }
        ).joinToString(" / ")
        // Because the cart was empty, the first line is the first item added. If nothing resolved,
        // no note is written.
        _uiState.value.activeCart.firstOrNull()?.let { updateCartItemNotes(it, detail) }
        // The accepted status is written only after the cart and customer are set up.
        finishTableRequest(request, "accepted")
        showSnackBar("Offer order from ${request.customerName.ifBlank { "a customer" }} added to the cart. Choose Takeaway or Delivery and bill it.")
    }

    // Reception accepted an order: seat the customer at their QR table and fill their cart.
    // Offer orders go straight into the cart instead.
    fun acceptTableOrder(request: TableRequest) {
        // Offer orders take the separate path, with no table seating and no qrOrigins entry.
        if (request.isOffer) {
            acceptOfferOrder(request)
            return
        }
        // Add the customer when the phone has at least 6 digits
        request.customerPhone.filter { it.isDigit() }.takeIf { it.length >= 6 }
            ?.let { addCustomer(request.customerName, it, false) }
        // The customer is added before this check, so it happens even when the table is gone or
        // the license blocks.
        val table = _uiState.value.tables.firstOrNull { it.id == request.tableId }
        if (table == null) {
            showSnackBar("${request.tableName} no longer exists. The order was not added.")
            return
        }
        if (licenseBlocks()) return
        _uiState.update {
            it.copy(
                selectedTab = NavTab.DASHBOARD,
                activeHeldReceiptId = null,
                showPaymentDialog = false
            )
        }
        // selectTable runs after the tab reset so the cart filled below belongs to this table.
        selectTable(table)
        // Fill the cart from the customer's order; items that no longer resolve are skipped.
        request.items.forEach { item ->
            val itemModel = MenuItem.resolve(_uiState.value.allMenuItems, item.itemId)
                ?: return@forEach
            repeat(item.quantity) { addToCart(itemModel) }
        }
        // Customer note → comment on the cart line of the first ordered item
        if (request.note.isNotBlank()) {
            // The note attaches only if the first ordered item resolved. Any existing notes are
            // kept and joined with " / ".
            val firstCartItem = _uiState.value.activeCart.firstOrNull { cartItem ->
                cartItem.menuItem.id == request.items.firstOrNull()?.itemId }
            if (firstCartItem != null) {
                val allNotes = listOf(firstCartItem.notes, "Customer: ${request.note}")
                    .filter { it.isNotBlank() }.joinToString(" / ")
                updateCartItemNotes(firstCartItem, allNotes)
            }
        }
        // Remember where this table's order came from: base item id → (name, qty)
        qrOrigins[table.id] = QrOrigin(
            request.id,
            _uiState.value.qrId,
            qrBranchKey(),
            request.items.groupBy { it.itemId.substringBefore("::") }
                .mapValues { (_, v) -> v.first().name to v.sumOf { it.quantity } }
        )
        // The qrOrigins entry above groups variants by the id part before "::". For example,
        // "12::L" ×1 and "12::S" ×2 become "12" → (first name, 3).
        finishTableRequest(request, "accepted")
        showSnackBar("🛎️ ${request.tableName}: order added to the cart. Check it and send the KOT.")
    }

    // Reject a table order; for an offer order, also mark its trip cancelled
    fun rejectTableOrder(request: TableRequest) {
        // A rejection writes only the status.
        finishTableRequest(request, "rejected")
        // Offer orders may carry a driver trip, so their trip is cancelled as well.
        if (request.isOffer) markTripCancelled(request.id)
    }

    // Cancel a delivery job; for a live order, also reject it and cancel its trip
    fun cancelDeliveryJob(job: DeliveryJob) {
        // Manual jobs have no remote request, so only the local job is removed.
        if (job.isManual) {
            deleteDeliveryJob(job.id)
            showSnackBar("Order removed from his list.")
            return
        }
        // The job id is "<requestId>_<manId>"
        val requestId = job.id.removeSuffix("_${job.manId}")
        val qrId = _uiState.value.qrId
        val branchKey = qrBranchKey()
        // Status and trip change in a single write.
        FirebaseManager.updateTableRequest(
            qrId, branchKey, requestId,
            mapOf("status" to "rejected",
                "trip" to "cancelled",
                "tripAt" to System.currentTimeMillis()))
        // Remove the request from the list right away
        _uiState.update { state ->
            state.copy(tableRequests = state.tableRequests.filter { it.id != requestId })
        }
        // The local job goes after the remote write and the list update.
        deleteDeliveryJob(job.id)
        showSnackBar("Order cancelled. The customer has been told.")
    }

    // Mark a trip cancelled (status unchanged)
    private fun markTripCancelled(requestId: String) {
        val s = _uiState.value
        // Only trip fields are written, so rejectTableOrder's status stays as set.
        FirebaseManager.updateTableRequest(
            s.qrId, qrBranchKey(), requestId,
            mapOf("trip" to "cancelled",
                "tripAt" to System.currentTimeMillis()))
    }
}
