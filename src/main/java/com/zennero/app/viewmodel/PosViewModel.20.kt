/*
 * Builds the menu a branch device shows from a base catalog, saves catalog edits locally and
 * pushes them to two remote back ends, and picks which open orders and line items the kitchen
 * sees. The base catalog stored by commitRawCatalog is the reference that effectiveItems layers
 * filters and per-branch overrides onto, and that saveBranchItemOverride compares edits against.
 * syncCatalogWithCloud uses a version counter, an in-flight flag and a dirty flag so that the
 * catalog is stored as clean only when both pushes succeed for the latest edit and the same
 * account. Kitchen queries read an order's status text to tell fully ready orders from partly done
 * ones.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ItemOverride
import com.zennero.app.data.ItemOverrideCodec
import com.zennero.app.data.LanSync
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /**
     * Set to true each time a branch item override is saved, even when the save then stops early.
     */
    @Volatile private var branchEditsPending = false

    // Catalog items before branch filters and overrides; item overrides are diffed against this.
    @Volatile private var baseCatalogItems: List<MenuItem>? = null

    /**
     * Steps run in a fixed order: category hiding, branch-menu hiding, overrides, then appending
     * branch-menu items, so overrides never touch the appended items. For example, a base item in
     * a hidden category is dropped, and an item with a branch override is replaced by applyTo's
     * result.
     */
    private fun effectiveItems(base: List<MenuItem>, s: PosUiState): List<MenuItem> {
        var out = base
        val hidden = hiddenCategoryIds(s)
        if (hidden.isNotEmpty()) out = out.filter { it.categoryId !in hidden }
        // Drop categories and items that the branch menu hides.
        val bm = branchMenuOf(s)
        if (bm != null && (bm.hiddenCats.isNotEmpty() || bm.hiddenItems.isNotEmpty())) {
            out = out.filter { it.categoryId !in bm.hiddenCats && it.id !in bm.hiddenItems }
        }
        // Overrides are keyed by branch id and then item id, and a blank branch id means no
        // overrides apply.
        val branchItemOv = if (s.branchId.isBlank()) null else s.itemOverrides[s.branchId]
        if (!branchItemOv.isNullOrEmpty()) {
            out = out.map { it -> branchItemOv[it.id]?.applyTo(it) ?: it }
        }
        // Append the branch menu's own items.
        if (bm != null && bm.items.isNotEmpty()) out = out + bm.items
        return out
    }

    /** Items sent to the cloud catalog. Without a branch: the current menu plus the items
     * of hidden categories. With a branch: the base catalog, taking only this branch's stock. */
    private fun catalogItemsForPush(s: PosUiState): List<MenuItem> {
        // Before commitRawCatalog has run, there is no base, so the whole current item list is
        // pushed.
        val base = baseCatalogItems ?: return s.allMenuItems
        if (s.branchId.isBlank()) {
            // Items of hidden categories are not in the current menu, so add them back.
            val hidden = hiddenCategoryIds(s)
            return if (hidden.isEmpty()) s.allMenuItems
                   else s.allMenuItems + base.filter { it.categoryId in hidden }
        }
        // Keep the shared catalog intact for other branches, but let this branch persist
        // its own stock changes.
        val latestByIdAllBranches = s.allMenuItems.associateBy { it.id }
        // The result has exactly the base items, so items whose ids are absent from base are not
        // pushed. Example: base price 5 and stock 10, with current state overridden to price 6 and
        // stock 3, is pushed as price 5 and stock 3.
        return base.map { b ->
            val latest = latestByIdAllBranches[b.id]
            if (latest != null) b.copy(stock = latest.stock) else b
        }
    }

    /** Categories sent to the cloud catalog: the raw list on branch devices, otherwise the
     * visible categories followed by those hidden for this branch. */
    private fun catalogCategoriesForPush(s: PosUiState): List<Category> =
        if (s.isBranchDevice && s.rawCategories.isNotEmpty()) s.rawCategories
        else if (s.rawCategories.isEmpty()) s.categories
        else {
            // Preserve categories currently hidden from this branch in the shared catalog.
            val hidden = s.rawCategories.filterNot { categoryVisible(it, s.branchId) }
            // Visible categories come first, then the hidden ones in raw-list order.
            s.categories + hidden
        }

    /**
     * The base is stored before the state update so that later override diffs compare against the
     * new catalog. Items are rebuilt from the state that already holds the new raw lists.
     */
    private fun commitRawCatalog(cats: List<Category>, items: List<MenuItem>) {
        baseCatalogItems = items
        _uiState.update { state ->
            state.copy(rawCategories = cats, rawMenuItems = items)
                .let { it.copy(categories = visibleCategories(cats, state),
                               menuItems = effectiveItems(items, it)) }
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
    }

    private fun saveBranchItemOverride(edited: MenuItem) {
        branchEditsPending = true
        val s = _uiState.value
        // Stops if no base is loaded or the item has no base entry, such as an item that exists
        // only in the branch menu.
        val base = baseCatalogItems ?: return
        val original = base.firstOrNull { it.id == edited.id } ?: return
        val ov = ItemOverride.diff(original, edited)
        val map = s.itemOverrides.toMutableMap()
        val mine = (map[s.branchId] ?: emptyMap()).toMutableMap()
        // An empty diff means the edit matches the base, so the stale override is removed instead
        // of stored empty.
        if (ov.isEmpty()) mine.remove(edited.id) else mine[edited.id] = ov
        map[s.branchId] = mine
        val next = s.copy(itemOverrides = map)
        // The encoded map covers every branch, not only this one.
        LocalStore.updateConfig(mapOf("branchItems" to ItemOverrideCodec.encode(map)))
        // Rebuild the menu from the current state rather than the earlier snapshot and
        // only replace the edited item in the cart.
        _uiState.update { latest ->
            val latestBase = baseCatalogItems ?: latest.allMenuItems
            // The override map comes from next, and the base and cart come from the latest state.
            // Only cart lines for the edited item get a new menuItem, built through
            // keepBillOnlyPrice.
            val menu = effectiveItems(latestBase, next)
            val updatedCart = latest.activeCart.map { line ->
                if (line.menuItem.id == edited.id)
                    line.copy(menuItem = keepBillOnlyPrice(line, latest.allMenuItems, edited))
                else line
            }
            latest.copy(menuItems = menu, itemOverrides = map, activeCart = updatedCart)
        }
        updateFilteredMenuItems()
        syncSettingsToCloud()
    }

    /**
     * Held while a push is running. Background calls that find it held return without pushing.
     */
    private val catalogPushInFlight = AtomicBoolean(false)
    /**
     * Raised on every local save, so finish can tell whether a newer edit arrived during an
     * upload.
     */
    private val catalogVersion = AtomicLong(0)
    @Volatile internal var catalogEditedAt = 0L
    @Volatile internal var catalogDirty = false
    @Volatile private var loadedCatalogStore: String? = null

    /** Saves the catalog locally (when [saveLocally]) and pushes it to the server and to Firebase. */
    fun syncCatalogWithCloud(
        saveLocally: Boolean = true,
        editedAt: Long = System.currentTimeMillis(),
    ) {
        val s = _uiState.value
        // With no saved account, nothing is saved, broadcast or pushed.
        if (s.savedEmail.isBlank()) return
        loadedCatalogStore = s.savedEmail.trim().lowercase(Locale.ROOT)
        if (saveLocally) {
            // An older timestamp does not move catalogEditedAt back and skips the LAN send.
            // Example: editedAt 100 against a stored 200. The catalog is still saved and pushed.
            if (editedAt >= catalogEditedAt) {
                catalogEditedAt = editedAt
                LocalStore.updateConfig(
                    mapOf("catalogEditedAt" to editedAt.toString())
                )
                try {
                    LanSync.sendCatalog(lanCatalogJson(s).toString(), PlatformHooks.isDesktop())
                } catch (e: Exception) {
                }
            }
            // A newer local edit always advances the version, even while an older
            // upload is still in flight.
            catalogVersion.incrementAndGet()
            catalogDirty = true
            LocalPosStorage.saveCatalog(s.savedEmail, catalogCategoriesForPush(s), catalogItemsForPush(s), s.tables, dirty = true)
            scheduleServerBackup()
            publishQrMenuIfChanged()
            // Take the guard even if an upload already started.
            catalogPushInFlight.set(true)
        } else if (!catalogPushInFlight.compareAndSet(false, true)) {
            return
        }

        // Captured before the asynchronous pushes so that finish compares against the state at
        // push time.
        val pushedVersion = catalogVersion.get()
        val pushedEmail = s.savedEmail
        val renderDone = AtomicInteger(0) // 0=pending 1=ok 2=fail
        val cloudDone = AtomicInteger(0)

        fun finish() {
            // Called from both callbacks, and only the second one to arrive gets past this check.
            // Example: the server succeeds and Firebase fails, so the flag is released and the
            // catalog stays dirty.
            if (renderDone.get() == 0 || cloudDone.get() == 0) return
            catalogPushInFlight.set(false)
            // Only mark clean when both pushes succeeded for the still-current version
            // and the same account.
            if (renderDone.get() != 1 || cloudDone.get() != 1 || catalogVersion.get() != pushedVersion
                || _uiState.value.savedEmail != pushedEmail) return
            // Example: version 3 is pushed and an edit raises it to 4, so this is not reached and
            // the newer save's push settles the flag.
            catalogDirty = false
            // The clean copy is rebuilt from fresh state, not the snapshot taken at push time.
            val fresh = _uiState.value
            LocalPosStorage.saveCatalog(
                pushedEmail, catalogCategoriesForPush(fresh), catalogItemsForPush(fresh), fresh.tables, dirty = false
            )
        }

        // Push to the server.
        pushCatalogToServer(pushedEmail, s) { ok -> renderDone.set(if (ok) 1 else 2); finish() }
        // Push to Firebase.
        FirebaseManager.pushCatalog(
            pushedEmail,
            catalogCategoriesForPush(s),
            catalogItemsForPush(s),
            s.tables
        ) { ok -> cloudDone.set(if (ok) 1 else 2); finish() }
    }

    /**
     * Compares the role with the KITCHEN label string.
     */
    fun isKitchenUser(): Boolean = _uiState.value.activeStaff.role == StaffRole.KITCHEN.label

    /** Order status marks: the whole order is ready, or some cooks have marked their items done. */
    private val READY_TEXT: String
    private val PARTLY_PREFIX: String
    private fun isKitchenMark(t: String) = t == READY_TEXT || t.startsWith(PARTLY_PREFIX)
    /** IDs of the cooks who have already marked their line-items done. */
    private fun doneCooks(o: OrderRecord): Set<String> =
        if (o.statusText.startsWith(PARTLY_PREFIX))
            /**
             * Example: the prefix followed by "c1,,c2" gives {c1, c2}, with blank entries dropped.
             */
            o.statusText.removePrefix(PARTLY_PREFIX).split(",").filter { it.isNotBlank() }.toSet()
        else emptySet()

    private fun categoryIdOfItem(name: String, s: PosUiState): String? {
        // Strip size suffix " (Small)" etc. before matching
        val base = name.replace(Regex(" \\((Small|Medium|Large)\\)$"), "").trim()
        return s.allMenuItems.firstOrNull { it.name.equals(base, true) }?.categoryId
    }

    /** Line items of [o] with a quantity above zero, limited to [cook]'s kitchen
     * categories when it has any. */
    fun kitchenItemsFor(o: OrderRecord, cook: StaffMember?, s: PosUiState = _uiState.value): List<OrderItemRecord> {
        val qtyItems = o.itemsList.filter { it.quantity > 0 }
        // With no cook, or a cook without kitchen categories, every line with a positive quantity
        // is returned.
        if (cook == null || cook.kitchenCats.isNullOrEmpty()) return qtyItems
        return qtyItems.filter { item ->
            val catId = categoryIdOfItem(item.name, s)
            // Lines whose names match no menu item are left out for cooks who have categories.
            catId != null && catId in cook.kitchenCats!!
        }
    }

    fun kitchenOrders(s: PosUiState = _uiState.value): List<OrderRecord> {
        // Accept orders saved by any device on this branch
        val cook = s.activeMember?.takeIf { it.role == StaffRole.KITCHEN }
        // The cutoff is eight hours before now. A createdAt of zero or less is kept rather than
        // aged out.
        val cutoff = System.currentTimeMillis() - 8 * 60 * 60 * 1000L
        // Results are sorted oldest first.
        return s.ordersList.filter {
            it.isOpen && it.branchId == s.branchId && !it.hasReturn &&
                (it.createdAt <= 0L || it.createdAt >= cutoff) &&
                kitchenItemsFor(it, cook, s).isNotEmpty()
        }.sortedBy { it.createdAt }
    }

    /** Ready = the whole order is marked ready, or the active member's part is done. */
    fun isReady(o: OrderRecord): Boolean {
        if (o.statusText == READY_TEXT) return true
        // With no active member, only a whole-order ready mark counts.
        val me = _uiState.value.activeMember?.id ?: return false
        return me in doneCooks(o)
    }

}
