/*
 * Holds the state of the point-of-sale screen in one UI state flow, which each action changes by
 * copying the current value. The category, food-filter and search setters each write their own
 * field and then rebuild filteredMenuItems from allMenuItems, so the filtered list always follows
 * the latest choices. Branch menu edits go through changeBranchMenu. It saves the encoded map
 * locally, rebuilds items and categories from the cloud base, filters again and syncs. Two loops
 * in viewModelScope, a clock and an unpaid-order reminder, run until that scope is cancelled.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.BranchMenu
import com.zennero.app.data.BranchMenuCodec
import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffRole
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {
    /**
     * Last full catalog loaded from the cloud, before any branch overlay is applied.
     * Branch menu changes are re-applied onto this base when it is known.
     */
    @Volatile private var baseCatalogItems: List<MenuItem>? = null
    /**
     * True once the user edits the branch menu locally.
     */
    @Volatile private var branchEditsPending: Boolean = false

    /**
     * Holds the current time as "HH:mm". It stays empty until startClockTimer first writes to it.
     */
    private val _clock = MutableStateFlow("")
    private val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }

    /** Open the orders tab, unless the current role may not see it. */
    fun showPendingOrders() {
        // Without the ORDERS tab the user only sees a snack bar, and the state stays unchanged.
        if (!_uiState.value.allowedTabs.contains(NavTab.ORDERS)) {
            showSnackBar("Ask the owner or a manager to check the unpaid orders.")
            return
        }
        // Bumping pendingFocusToken makes each call produce a state unlike the last one. A repeat
        // call while already on ORDERS still emits, because StateFlow skips values equal to the
        // current one.
        _uiState.update { it.copy(activeTab = NavTab.ORDERS, pendingFocusToken = it.pendingFocusToken + 1) }
    }

    /**
     * Human label for an unpaid order: its number plus the order source.
     */
    private fun orderLabel(o: OrderRecord): String {
        // Stored number first, then the daily number, else the id suffix.
        val num = o.orderNo.ifBlank { dailyOrderNo(o.id).ifBlank { o.id.substringAfterLast('-') } }
        // Example: a blank orderNo, a blank daily number and id "a-b-42" give "#42 " followed by
        // the source.
        return "#$num ${o.source}"
    }

    private fun startPendingReminder() {
        viewModelScope.launch {
            // Nothing is checked during the first five minutes after this loop starts.
            delay(5 * 60 * 1000L) // first reminder after 5 min
            while (true) {
                val s = _uiState.value
                // Checks are skipped while logged out or for the kitchen role. The loop and its
                // delay keep running, so checks resume once the state allows them.
                if (s.isAuthenticated && s.activeStaff.role != StaffRole.KITCHEN.label) {
                    val late = lateUnpaidOrders(s)
                    if (late.isNotEmpty()) {
                        // Example: five late orders list the labels of the first three, followed
                        // by " ...", and report the count 5.
                        val names = late.take(3).joinToString(", ") { orderLabel(it) }
                        val more = if (late.size > 3) " ..." else ""
                        showSnackBar("⏰ ${late.size} unpaid order(s) waiting: $names$more")
                    }
                }
                delay(15 * 60 * 1000L) // repeat every 15 min
            }
        }
    }

    private fun startClockTimer() {
        viewModelScope.launch {
            while (true) {
                // Resetting the zone on every tick lets a device time-zone change show up within
                // about a second.
                dateFormat.timeZone = TimeZone.getDefault()
                _clock.value = dateFormat.format(Date())
                delay(1000)
            }
        }
    }

    // ==========================================
    // MENU SELECTION AND FILTERS
    // ==========================================

    fun selectCategory(categoryId: String?) {
        _uiState.update { it.copy(selectedCategoryId = categoryId) }
        // Every setter refilters right after writing its field, so filteredMenuItems never lags
        // behind the selection.
        updateFilteredMenuItems()
    }

    fun selectFilter(filter: FoodFilter) {
        _uiState.update { it.copy(selectedFilter = filter) }
        updateFilteredMenuItems()
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        updateFilteredMenuItems()
    }

    private fun updateFilteredMenuItems() {
        _uiState.update { s ->
            // Category, food filter and search all apply together (search may match name,
            // Arabic name or description). When "ALL CATEGORIES" is selected (or null) we skip
            // the category filter so every section shows; otherwise we show only the selected category.
            val filtered = s.allMenuItems.filter { item ->
                val matchCat = s.selectedCategoryId == null ||
                    s.selectedCategoryId == "cat_all" ||
                    item.categoryId == s.selectedCategoryId
                val matchFilter = when (s.selectedFilter) {
                    FoodFilter.ALL -> true
                    FoodFilter.VEG -> item.isVeg
                    FoodFilter.NON_VEG -> !item.isVeg
                    FoodFilter.CHEF_SPECIAL -> item.isChefSpecial
                }
                // A blank query, including one made only of spaces, matches every item.
                val matchSearch = s.searchQuery.isBlank() ||
                    item.name.contains(s.searchQuery, ignoreCase = true) ||
                    item.nameAr.contains(s.searchQuery, ignoreCase = true) ||
                    item.description.contains(s.searchQuery, ignoreCase = true)
                matchCat && matchFilter && matchSearch
            }
            s.copy(filteredMenuItems = filtered)
        }
    }

    // Apply a branch-specific menu change for the CURRENT branch only. Persisted
    // locally and synced to the cloud.
    private fun changeBranchMenu(change: (BranchMenu) -> BranchMenu) {
        // This is set before any work, even when the change leaves the branch menu the same.
        branchEditsPending = true
        val current = _uiState.value
        // A branch with no entry starts from an empty BranchMenu.
        val cur = current.branchMenus[current.branchId] ?: BranchMenu()
        val updated = change(cur)
        val newMap = current.branchMenus.toMutableMap().apply {
            // An empty result removes the entry, so the map only holds branch menus that change
            // something.
            if (updated.isEmpty()) remove(current.branchId) else put(current.branchId, updated)
        }
        // The encoded map is persisted before the UI state is updated.
        LocalStore.updateConfig(mapOf("branchMenu" to BranchMenuCodec.encode(newMap)))
        _uiState.update { s ->
            val branchCats = if (s.rawCategories.isEmpty()) s.categories
                else visibleCategories(s.rawCategories, s.copy(branchMenus = newMap))
            // Re-apply onto the cloud base when known, else onto the current items.
            val baseForReapply = baseCatalogItems ?: s.allMenuItems
            // The state is copied with newMap because s still holds the old branch menus.
            val baked = effectiveItems(baseForReapply, s.copy(branchMenus = newMap))
            val wasAll = s.selectedCategoryId == "cat_all"
            // If the change REMOVED the selected category, reset the selection to
            // avoid an empty grid.
            val sel = s.selectedCategoryId
            // Example: if "cat_5" is selected and is no longer among the branch categories, the
            // selection becomes null. "cat_all" is always kept.
            val safeSel = if (!wasAll && sel != null && branchCats.none { it.id == sel }) null else sel
            s.copy(
                branchMenus = newMap,
                allMenuItems = baked,
                categories = branchCats,
                selectedCategoryId = safeSel
            )
        }
        // This runs after the update so the filter sees the newly rebuilt allMenuItems.
        updateFilteredMenuItems()
        syncSettingsToCloud()
    }

    fun addNewMenuItem(item: MenuItem) {
        // On a branch device the new item goes into that branch's menu only;
        // otherwise it is added to the shared catalog.
        val isBranchDevice = _uiState.value.isBranchDevice
        if (isBranchDevice) {
            // On a branch device the item is appended to the current branch's items through
            // changeBranchMenu, which also persists and syncs.
            changeBranchMenu { it.copy(items = it.items + item) }
            showSnackBar("Food item '${item.name}' added for this branch only.")
            return
        }
        // On other devices the item is appended to allMenuItems, which is then refiltered and
        // synced to the cloud catalog.
        _uiState.update { s ->
            val updatedAll = s.allMenuItems + item
            s.copy(allMenuItems = updatedAll)
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("Food item '${item.name}' added successfully!")
    }
}
