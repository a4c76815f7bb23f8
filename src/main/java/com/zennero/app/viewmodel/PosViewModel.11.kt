/*
 * Keeps POS settings (purchase items, quick notes, invoice designs, QR menu id) in the shared UI
 * state. Each change is written with LocalStore.updateConfig, then copied into _uiState, then
 * pushed through syncSettingsToCloud. Invoice design choices split on isBranchDevice: a branch
 * device records its choice on its own branch entry, and other devices change the global selected
 * id. Changing the QR id clears the published-menu cache and restarts order sync. Incoming table
 * requests that are online orders are merged into a capped list, saved on a background thread and
 * turned into customers.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ItemImages
import com.zennero.app.data.LocalStore
import com.zennero.app.data.OnlineOrder
import com.zennero.app.data.OnlineOrderItem
import com.zennero.app.data.OnlineOrderStore
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesignCodec
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.model.PurchaseItem
import com.zennero.app.model.PurchaseItemCodec
import com.zennero.app.model.QuickNotes
import com.zennero.app.model.RestaurantTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.io.File

class PosViewModel : ViewModel() {

    /**
     * Holds the JSON string last sent by publishQrMenuIfChanged, and is read and written across
     * threads. An empty value means nothing has been sent for the current QR id, so the next
     * publish always goes out.
     */
    @Volatile
    private var lastPublishedQrMenu = ""

    /**
     * Kept newest first and capped at 500 entries by rememberOnlineOrders.
     */
    private val onlineOrders = MutableStateFlow<List<OnlineOrder>>(emptyList())

    fun setPurchaseItems(list: List<PurchaseItem>) {
        // A list that is equal element by element skips the config write and the cloud sync.
        if (list == _uiState.value.purchaseItems) return
        LocalStore.updateConfig(mapOf("purchaseItems" to PurchaseItemCodec.encode(list)))
        _uiState.update { it.copy(purchaseItems = list) }
        syncSettingsToCloud()
    }

    /** Replace the quick-add notes list (cleaned: trimmed, blanks removed, deduped). */
    fun setQuickNotes(list: List<String>) {
        // Trimming comes before distinct, so [" Tea ", "", "Tea", "Milk"] becomes ["Tea", "Milk"].
        // The comparison is case-sensitive, so "tea" and "Tea" both stay.
        val cleaned = list.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        LocalStore.updateConfig(mapOf("quickNotes" to QuickNotes.encode(cleaned)))
        _uiState.update { it.copy(quickNotes = cleaned) }
        syncSettingsToCloud()
    }

    private fun saveInvoiceDesignState(
        designs: List<InvoiceDesign>,
        selectedId: String
    ) {
        // Both keys go in one updateConfig call, so the design list and the selected id are stored
        // together.
        LocalStore.updateConfig(
            mapOf(
                "invoiceDesigns" to InvoiceDesignCodec.encode(designs),
                "invoiceDesignId" to selectedId
            )
        )
        _uiState.update {
            it.copy(
                invoiceDesigns = designs,
                invoiceDesignId = selectedId
            )
        }
        syncSettingsToCloud()
    }

    fun selectInvoiceDesign(id: String) {
        val s = _uiState.value
        // On a branch device the global invoiceDesignId is left unchanged. Only that branch's
        // entry points at the new design.
        if (s.isBranchDevice) {
            setBranchInvoiceDesign(s.branchId, id)
        } else {
            saveInvoiceDesignState(s.invoiceDesigns, id)
        }
        showSnackBar("Invoice design changed")
    }

    /** Give one branch its own invoice design. */
    fun setBranchInvoiceDesign(branchId: String, designId: String) {
        // Only the branch with a matching id changes. An unknown id leaves the list as it is, but
        // saveBranchList still runs.
        _uiState.update { s ->
            s.copy(branches = s.branches.map {
                if (it.id == branchId) it.copy(invoiceDesignId = designId) else it
            })
        }
        saveBranchList()
    }

    fun saveInvoiceDesign(design: InvoiceDesign) {
        // A saved copy is always marked as not built in, even when a built-in design was edited.
        val clean = design.copy(builtIn = false)
        val s = _uiState.value
        // A design with the same id is removed and the new one is appended, so an edited design
        // moves to the end of the list.
        val designs = (s.invoiceDesigns.filterNot { it.id == clean.id } + clean)
        if (s.isBranchDevice) {
            // Keep every other design; save this one and point THIS branch at it
            saveInvoiceDesignState(designs, s.invoiceDesignId)
            setBranchInvoiceDesign(s.branchId, clean.id)
        } else {
            saveInvoiceDesignState(designs, clean.id)
        }
        showSnackBar("Invoice design saved")
    }

    fun deleteInvoiceDesign(id: String) {
        val s = _uiState.value
        val designs = s.invoiceDesigns.filterNot { it.id == id }
        // Deleting the selected design falls back to the CLASSIC id.
        val selected = if (s.invoiceDesignId == id) InvoiceDesigns.CLASSIC.id else s.invoiceDesignId
        saveInvoiceDesignState(designs, selected)
        showSnackBar("Invoice design deleted")
    }

    /** Sets the QR menu id and restarts realtime order sync. */
    private fun setQrId(id: String) {
        if (id == _uiState.value.qrId) return
        // Parts tied to the old id are cleared along with the id change.
        _uiState.update { it.copy(qrId = id, qrAiParts = emptyList()) }
        // The store key is the saved email, trimmed and lowercased, and it is stored alongside the
        // id.
        LocalStore.updateConfig(
            mapOf("qrId" to id, "qrStore" to _uiState.value.savedEmail.trim().lowercase())
        )
        // Clearing the cache makes the next publish send the menu even if its JSON matches the
        // last one sent.
        lastPublishedQrMenu = ""
        startRealtimeOrderSync()
    }

    /** Existing QR id, or a new one (synced to cloud). */
    fun ensureQrId(): String {
        var id = _uiState.value.qrId
        // A cloud sync happens only when a new id is created here.
        if (id.isBlank()) {
            id = TableQr.newQrId()
            setQrId(id)
            syncSettingsToCloud()
        }
        return id
    }

    fun qrBranchKey(): String = TableQr.branchKey(_uiState.value.branchId)

    /** Web QR URL for a table. */
    fun tableQrUrl(table: RestaurantTable): String =
        TableQr.tableUrl(ensureQrId(), TableQr.branchKey(table.branchId), table.id)

    /**
     * ensureQrId may create and sync a new id, so building this link can write config.
     */
    fun menuLinkUrl(): String = TableQr.menuLinkUrl(ensureQrId(), qrBranchKey())

    /** Sends the menu link over WhatsApp. */
    fun shareMenuLink(phone: String = "") {
        val s = _uiState.value
        val number = WhatsApp.normalizePhone(phone, s.whatsappCountryCode)
        val name = s.restaurantName.ifBlank { "our restaurant" }
        val link = menuLinkUrl()
        val body = "Welcome to $name! See our full menu and order from home " +
            "(delivery or pickup):\n$link"
        // The snackbar shows only when WhatsApp.open returns false.
        if (!WhatsApp.open(number, body)) showSnackBar("Could not open WhatsApp.")
    }

    /** Publishes the QR menu JSON when it differs from the last published one. */
    private fun publishQrMenuIfChanged() {
        val s = _uiState.value
        // Nothing is published until both a QR id and a saved email exist.
        if (s.qrId.isBlank() || s.savedEmail.isBlank()) return
        // The "main" pair is added last, so it overrides any branch whose key is also "main".
        val qrBranches = s.branches.associate { TableQr.branchKey(it.id) to it.name } +
            ("main" to s.restaurantName)
        val qrSettings = s.branches.associateBy { TableQr.branchKey(it.id) }
        // Menu-image versions for items whose image file exists
        val imageVers = s.itemImages.mapNotNull { (menuId, path) ->
            val f = File(path)
            if (f.exists()) menuId to ItemImages.versionOf(f) else null
        }.toMap()
        val menu = TableQr.menuJson(
            restaurantName = s.restaurantName,
            restaurantNameAr = s.restaurantNameAr,
            currencySymbol = s.currencySymbol,
            categories = s.categories,
            menuItems = s.allMenuItems,
            tables = s.tables,
            offers = s.offers,
            branches = qrBranches,
            branchSettings = qrSettings,
            imageVersions = imageVers
        )
        val json = menu.toString()
        // The whole JSON string is compared, so any change in name, prices, tables, offers or
        // image versions triggers a publish.
        if (json == lastPublishedQrMenu) return
        lastPublishedQrMenu = json
        FirebaseManager.publishQrMenu(s.savedEmail, s.qrId, menu)
    }

    /** Stores online (menu-link / offer) orders that are not already known. */
    private fun rememberOnlineOrders(requests: List<TableRequest>) {
        // Only requests that are of type "order" and are offers become online orders.
        val online = requests.filter { it.type == "order" && it.isOffer() }
        if (online.isEmpty()) return
        val known = onlineOrders.value.map { it.id }.toHashSet()
        // New requests are checked by id against orders already held, so a repeated delivery of
        // the same request is ignored.
        val fresh = online.filter { it.id !in known }
        val merged = fresh.map { r ->
            OnlineOrder(
                id = r.id,
                createdAt = if (r.createdAt > 0) r.createdAt else System.currentTimeMillis(),
                kind = if (r.isLink()) "Menu link" else "Offer",
                type = if (r.isLink()) r.linkType else "D",
                name = r.customerName,
                phone = r.customerPhone,
                address = r.customerLocation,
                note = r.note,
                items = r.items.map { OnlineOrderItem(it.name, it.quantity, it.price) },
                total = r.total
            )
        }
        if (merged.isNotEmpty()) {
            // For example, 3 new orders plus 499 held ones give 502 after sorting newest first.
            // take(500) then drops the two oldest.
            val updated = (merged + onlineOrders.value)
                .sortedByDescending { it.createdAt }
                .take(500)
            onlineOrders.value = updated
            // The saved list is the same snapshot that was just put in the flow, and it is written
            // on a separate thread.
            Thread { OnlineOrderStore.save(updated) }.start()
            // Auto-save customers from online (menu-link / offer) orders.
            for (o in merged) {
                // At least six digits are needed, so "+1 234-56" qualifies. Short or empty phones
                // create no customer.
                val digits = o.phone.count { it.isDigit() }
                if (digits >= 6) {
                    // The address joins the non-blank address and mapLink with a newline, and
                    // select = false keeps the current customer selection.
                    addCustomer(
                        o.name.trim(),
                        o.phone.trim(),
                        select = false,
                        address = listOf(o.address, o.mapLink)
                            .filter { it.isNotBlank() }
                            .joinToString("\n")
                    )
                }
            }
        }
    }

}
