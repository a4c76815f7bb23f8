/*
 * Holds the POS screen state and changes it only through _uiState.update, so each change builds a
 * new copy of the state. It opens or finishes customer table requests and reports items taken off
 * a customer-QR tab. It makes table QR cards as PNG files or printer rasters, working on a
 * background thread from a snapshot of the state. It also loads a store's local catalog and
 * derives the visible categories from the selected branch and that branch's menu overlay.
 * Switching store clears the old store's lists first and then loads the new store's catalog.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.AppPaths
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderItem
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.QrCardInfo
import com.zennero.app.model.QrCardRenderer
import com.zennero.app.model.ReceiptLayout
import com.zennero.app.model.ReceiptRenderer
import com.zennero.app.model.RestaurantTable
import java.io.File
import kotlinx.coroutines.flow.update
import kotlin.text.Regex

/**
 * Shared ViewModel — holds ALL state and business logic.
 */
class PosViewModel : ViewModel() {
    // The store's full menu items as loaded from local storage.
    @Volatile private var baseCatalogItems: List<MenuItem> = emptyList()
    // True while the current menu has unsaved edits.
    @Volatile var catalogDirty = false
    // Normalised (trimmed, lower-case) e-mail of the store whose catalog is loaded.
    @Volatile private var loadedCatalogStore: String? = null
    // Customer-QR tabs, keyed by table id.
    private val qrOrigins = HashMap<String, QrOrigin>()

    /**
     * Reports the lines removed from a customer-QR tab's original order as
     * cancelled, then forgets the tab.
     */
    private fun reportQrChanges(tableId: String?, cart: List<OrderItem>) {
        if (tableId == null) return
        // Only tables with an entry in qrOrigins are reported. Any other table returns without
        // doing anything.
        val o = qrOrigins[tableId] ?: return
        val now = HashMap<String, Int>()
        for (it in cart) {
            // Cart quantities are summed by base id, the text before "::", so variants of one item
            // count together. For example, "burger::large" ×1 plus "burger" ×2 gives burger = 3.
            val base = it.menuItem.id.substringBefore("::")
            now.merge(base, it.quantity, Int::plus)
        }
        val changes = o.lines.mapNotNull { (base, qa) ->
            val removed = (qa.second - (now[base] ?: 0))
            if (removed > 0) "${qa.first} ×$removed" else null
        }
        // The tab is forgotten even when nothing was removed, so a second call for the same table
        // reports nothing.
        qrOrigins.remove(tableId)
        if (changes.isNotEmpty()) {
            FirebaseManager.setTableRequestCancelled(o.qrId, o.branchKey, o.requestId, changes.joinToString(", "))
        }
    }

    fun openTableFromRequest(request: TableRequest) {
        // When the table no longer exists, the request is still finished as "done" and no table
        // opens.
        val table = _uiState.value.tables.firstOrNull { it.id == request.tableId } ?: run {
            finishTableRequest(request, "done")
            return
        }
        // The dashboard is shown and the open order and request list are cleared before
        // selectTable runs.
        _uiState.update { it.copy(dashboardTab = NavTab.DASHBOARD, selectedOrder = null, showTableRequests = false) }
        selectTable(table)
        finishTableRequest(request, "done")
    }

    fun dismissTableRequest(request: TableRequest) {
        finishTableRequest(request, "done")
    }

    /**
     * Saves the given tables' QR cards as PNGs in an "RPOS QR Codes" folder
     * under the reports directory, one subfolder per branch, then tries to
     * open the folder. Runs on a background thread.
     */
    fun downloadTableQrCards(tables: List<RestaurantTable>) {
        // An empty list returns before any snackbar is shown or any thread is started.
        if (tables.isEmpty()) return
        // State and URLs are taken on the calling thread, so the worker never sees later state
        // changes.
        val s = _uiState.value
        val items = tables.map { it to tableQrUrl(it) }
        showSnackBar("Saving ${tables.size} QR card(s)…")
        Thread {
            val baseOut = AppPaths.reportsDir()
            val root = File(baseOut, "RPOS QR Codes")
            var saved = 0
            var savedDir: File? = null
            items.forEach { (t, url) ->
                val branchName = s.branches.firstOrNull { it.id == t.branchId }?.name.orEmpty()
                // A branch name that is blank or not found becomes "Main Store". Characters not
                // allowed in file names become "_".
                val safeBranch = branchName.ifBlank { "Main Store" }
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                val dir = File(root, safeBranch)
                // The name is the table code alone when the table name is blank or equals its
                // number. For example, table 5 named "5" gets only the code.
                val name = TableQr.tableCode(t.number) +
                    if (t.name.isNotBlank() && t.name != t.number.toString()) " - ${t.name}" else ""
                val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                val out = File(dir, "$safe.png")
                // A failing card is logged and counted as not saved, and the loop goes on with the
                // next table.
                val ok = runCatching {
                    QrCardRenderer.savePng(
                        QrCardInfo(
                            storeName = s.invoiceName,
                            storeNameAr = s.invoiceNameAr,
                            branch = if (s.isBranchDevice) "" else branchName,
                            tableLabel = name,
                            matrix = TableQr.matrix(url)
                        ),
                        out
                    )
                }.getOrElse {
                    it.printStackTrace()
                    false
                }
                // savedDir ends as the folder of the last card saved, and that folder is the one
                // opened or shown.
                if (ok) { saved++; savedDir = dir }
            }
            if (saved == 0) {
                showSnackBar("Could not save the QR cards.")
            } else {
                // Best-effort: pop the folder open like receipt reports do.
                val opened = runCatching {
                    // Desktop is reached by reflection. Any failure, including a missing class,
                    // only changes the message to show the folder path instead.
                    val desktop = Class.forName("java.awt.Desktop")
                        .getMethod("getDesktop").invoke(null)
                    desktop.javaClass.getMethod("open", File::class.java)
                        .invoke(desktop, savedDir)
                    "."
                }.getOrElse { " in ${savedDir?.absolutePath}" }
                showSnackBar("📥 $saved QR card(s) saved$opened")
            }
        }.start()
    }

    fun printTableQr(table: RestaurantTable) = printTableQrCards(listOf(table))

    /**
     * Prints a QR card for each table on the main cash printer, or on the
     * first configured printer if none is marked as main.
     */
    fun printTableQrCards(tables: List<RestaurantTable>) {
        val s = _uiState.value
        // If no printer is marked as the main cash printer, the first in the list is used.
        val printer = s.printersList.firstOrNull { it.isMainCashPrinter }
            ?: s.printersList.firstOrNull()
        // The printer check comes before the empty check, so an empty list with no printer still
        // shows this message.
        if (printer == null) { showSnackBar("No printer set up. Add one under Settings > Multi-Printer Setup."); return }
        if (tables.isEmpty()) return
        val items = tables.map { it to tableQrUrl(it) }
        Thread {
            var done = 0
            items.forEach { (t, url) ->
                val branchName = s.branches.firstOrNull { it.id == t.branchId }?.name.orEmpty()
                val bmp = runCatching {
                    val m = TableQr.matrix(url)
                    // The card is drawn at the chosen printer's dot width.
                    ReceiptRenderer.render(printer.dotsWidth) {
                        ReceiptLayout.drawTableQr(
                            it,
                            storeName = s.invoiceName,
                            storeNameAr = s.invoiceNameAr,
                            branch = if (s.isBranchDevice) "" else branchName,
                            tableLabel = "Table ${t.number}",
                            tableName = t.name,
                            matrix = m
                        )
                    }
                }.getOrElse { it.printStackTrace(); null }
                // done counts the bitmaps handed to sendRasterPrintData. A card whose rendering
                // failed is skipped.
                if (bmp != null) { PrinterUtils.sendRasterPrintData(printer.address, bmp); done++ }
            }
            showSnackBar(if (done == 0) "Could not make the QR card." else "🖨️ $done QR card(s) sent to ${printer.name}.")
        }.start()
    }

    private fun loadLocalCatalog(email: String) {
        // The trimmed, lower-case e-mail is stored, while loadCatalog receives the e-mail as
        // given.
        val store = email.trim().lowercase()
        loadedCatalogStore = store
        val catalog = LocalPosStorage.loadCatalog(email)
        // Dirty only if the saved catalog was marked as having unsaved edits.
        catalogDirty = catalog?.dirty == true
        baseCatalogItems = catalog?.menuItems ?: emptyList()
        _uiState.update {
            // The first copy sets the raw lists so that effectiveItems sees the new catalog in
            // loaded. visibleCategories reads only the branch fields from the previous state.
            val loaded = it.copy(
                rawCategories = catalog?.categories ?: emptyList(),
                rawMenuItems = catalog?.menuItems ?: emptyList()
            )
            loaded.copy(
                tables = catalog?.tables ?: emptyList(),
                categories = visibleCategories(catalog?.categories ?: emptyList(), it),
                menuItems = effectiveItems(catalog?.menuItems ?: emptyList(), loaded)
            )
        }
        // The filtered list is rebuilt after the update, from the new menuItems.
        updateFilteredMenuItems()
    }

    private fun categoryVisible(c: Category, branchId: String): Boolean =
        if (branchId.isBlank()) c.branchId.isBlank()
        else (c.branchId.isBlank() || c.branchId == branchId)

    /** Reset a previous store's page state synchronously on store switch. */
    internal fun forgetPreviousStore(newEmail: String) {
        _uiState.update {
            // Only orders are reloaded for the new store. The other per-store lists and the
            // selection are emptied.
            it.copy(
                orders = LocalPosStorage.loadOrders(newEmail) ?: emptyList(),
                selectedTable = null, tableCarts = emptyMap(), cart = emptyList(),
                selectedOrder = null, customers = emptyMap(),
                expenses = emptyList(), orderHistory = emptyList(),
                salesReceipts = emptyList(), dailyReports = emptyList()
            )
        }
        // The customers, staff and branches config entries are blanked so the previous store's
        // values are not reused.
        LocalStore.updateConfig(mapOf("customers" to "", "staff" to "", "branches" to ""))
        // The catalog is loaded last, so it is applied to the already-cleared state.
        loadLocalCatalog(newEmail)
    }

    /** Active menu = store catalog filtered to the selected branch + its overlay. */
    private fun visibleCategories(all: List<Category>, s: PosUiState): List<Category> {
        val base = all.filter { categoryVisible(it, s.branchId) }
        // Without a selected branch or an overlay for it, the branch-filtered store list is
        // returned unchanged.
        val menu = branchMenuOf(s) ?: return base
        // Hide the categories this branch doesn't offer and apply its
        // name and subcategory overrides.
        val edited = base.filter { it.id !in menu.hiddenCats }.map {
            val c = menu.catNames[it.id]
            // A name override that is blank keeps the original name, but the icon is always taken
            // from the override.
            val withName = if (c != null) it.copy(name = c.first.ifBlank { it.name }, icon = c.second) else it
            val subs = menu.catSubs[it.id]
            if (subs != null) withName.copy(subs = subs) else withName
        }
        // The branch's own categories come after the edited store categories, with no check for
        // duplicates.
        return edited + menu.categories   // plus this branch's own categories
    }

    /** The selected branch's menu overlay, if a branch is selected. */
    private fun branchMenuOf(s: PosUiState): com.zennero.app.data.BranchMenu? =
        if (s.branchId.isBlank()) null else s.branchMenus[s.branchId]

    /** Ids of the store categories not shown for the selected branch. */
    private fun hiddenCategoryIds(s: PosUiState): Set<String> =
        s.rawCategories.filterNot { categoryVisible(it, s.branchId) }.mapTo(HashSet()) { it.id }

}
