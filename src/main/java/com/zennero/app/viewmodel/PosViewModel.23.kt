/*
 * Edits, deletes and adds menu items and categories. On a branch device each change goes to this
 * branch's own menu, either through changeBranchMenu or as a per-branch override. Otherwise it
 * goes to the shared catalog in the UI state, which is then refiltered and pushed to the cloud.
 * Item photos live in the state's itemImages map, and every change to that map is written to
 * LocalStore as an encoded config entry before any cloud work starts. Cloud photo sync needs a
 * saved email and a backup token, and its result comes back through applyItemPhotos, which saves
 * again and republishes the QR menu.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ItemImages
import com.zennero.app.data.ItemPhotoSync
import com.zennero.app.data.LocalStore
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This part of PosViewModel handles editing, adding and removing menu items
// and categories, and keeps the item photos in step with the saved state and
// the cloud.
class PosViewModel : ViewModel() {

    fun updateMenuItem(item: MenuItem) {
        // Branch-defined item → patch this branch's menu; shared item → per-branch override.
        if (_uiState.value.isBranchDevice) {
            // An item counts as branch-defined only if its id is in this branch's own item list;
            // with no branch menu the comparison with true yields false, so the edit becomes an
            // override.
            val isBranchDefined = branchMenuOf(_uiState.value)
                ?.items?.any { it.id == item.id } == true
            if (isBranchDefined) {
                changeBranchMenu { bm ->
                    bm.copy(items = bm.items.map { if (it.id == item.id) item else it })
                }
            } else {
                saveBranchItemOverride(item)   // shared-item edit → per-branch override
            }
            showSnackBar("Food item '${item.name}' updated for this branch only.")
            // Returning here keeps branch edits away from allMenuItems, the cart and the catalog
            // sync below.
            return
        }
        _uiState.update { state ->
            val newAll = state.allMenuItems.map { if (it.id == item.id) item else it }
            // Cart lines of this item take the edited item, keeping any bill-only price.
            val newCart = state.activeCart.map {
                if (it.menuItem.id != item.id) it
                else it.copy(menuItem = keepBillOnlyPrice(it, state.allMenuItems, item))
            }
            state.copy(allMenuItems = newAll, activeCart = newCart)
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("Food item '${item.name}' updated successfully!")
    }

    // === Item photos ====================================================
    // Sets or (with a null path) removes an item's photo: state first, then
    // disk, then the cloud.
    fun setItemImage(itemId: String, path: String?) {
        _uiState.update { s ->
            val m = s.itemImages
            // Removal is map minus key, so clearing a photo that was never set leaves the map as
            // it was.
            s.copy(itemImages = if (path == null) m - itemId else m + (itemId to path))
        }
        // Reads the state after the update, so the encoded map already includes this change.
        LocalStore.updateConfig(mapOf("itemImages" to ItemImages.encode(_uiState.value.itemImages)))
        // Removed photo: delete it from cloud storage too.
        if (path == null) {
            // With a blank saved email nothing is deleted in the cloud, though the local removal
            // above still stands.
            _uiState.value.savedEmail.takeIf { it.isNotBlank() }?.let { email ->
                FirebaseManager.backupToken { t ->
                    if (t != null) ItemPhotoSync.delete(email, t, itemId)
                }
            }
        } else {
            requestItemPhotoSync()
        }
        // A photo got removed/changed → republish the QR menu if needed.
        publishQrMenuIfChanged()
    }

    /** Adds several item photos at once. */
    fun setItemImages(photos: Map<String, String>) {
        if (photos.isEmpty()) return
        // Map plus map, so an id already present takes the new path from photos.
        _uiState.update { it.copy(itemImages = it.itemImages + photos) }
        LocalStore.updateConfig(mapOf("itemImages" to ItemImages.encode(_uiState.value.itemImages)))
        requestItemPhotoSync()
        publishQrMenuIfChanged()
    }

    private fun requestItemPhotoSync() {
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        FirebaseManager.backupToken { token ->
            if (token != null) {
                // itemImages and the item ids are read when the token arrives, not when the
                // request was made; the callback hands back linked paths and removed ids.
                ItemPhotoSync.sync(
                    email,
                    token,
                    _uiState.value.itemImages,
                    _uiState.value.allMenuItems.map { it.id }.toSet(),
                    _uiState.value.qrId,
                ) { linked, removed -> applyItemPhotos(linked, removed) }
            }
        }
    }

    /** Applies a sync result: linked photos are added, removed ones dropped;
     *  then the photos are saved and the QR menu republished if needed. */
    private fun applyItemPhotos(linked: Map<String, String>, removed: Set<String>) {
        // Removed ids are dropped before linked ones are added, so an id in both sets ends up with
        // the linked path.
        _uiState.update { s ->
            s.copy(itemImages = (s.itemImages - removed) + linked)
        }
        LocalStore.updateConfig(mapOf("itemImages" to ItemImages.encode(_uiState.value.itemImages)))
        publishQrMenuIfChanged()
    }

    private var itemPhotoJob: Job? = null

    /** Syncs item photos after 8 s, then every 3 minutes. */
    private fun startItemPhotoSync() {
        // Cancelling first keeps at most one polling loop running when this is called again.
        itemPhotoJob?.cancel()
        // Launched in viewModelScope, so the loop ends when the ViewModel is cleared.
        itemPhotoJob = viewModelScope.launch(Dispatchers.Default) {
            delay(8_000)
            while (true) {
                requestItemPhotoSync()
                delay(180_000)
            }
        }
    }

    fun deleteMenuItem(itemId: String) {
        // Branch-defined item → remove it from this branch's menu only.
        if (_uiState.value.isBranchDevice) {
            val isBranchDefined = branchMenuOf(_uiState.value)
                ?.items?.any { it.id == itemId } == true
            // A shared item is not deleted from a branch; its id goes into hiddenItems instead.
            changeBranchMenu { bm ->
                if (isBranchDefined) bm.copy(items = bm.items.filter { it.id != itemId })
                else bm.copy(hiddenItems = bm.hiddenItems + itemId)   // hide the shared item here
            }
            showSnackBar("Food item removed from this branch.")
            return
        }
        // Clearing the photo through setItemImage also updates the saved map and deletes the cloud
        // copy; items without a photo skip this.
        if (_uiState.value.itemImages.containsKey(itemId)) setItemImage(itemId, null)
        _uiState.update { state ->
            state.copy(
                allMenuItems = state.allMenuItems.filter { it.id != itemId }
            )
        }
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("Food item removed.")
    }

    fun addNewCategory(category: Category) {
        // Branch device → branch-defined category (this branch only).
        if (_uiState.value.isBranchDevice) {
            // The copy is stamped with this device's branchId before it is appended.
            val bc = category.copy(branchId = _uiState.value.branchId)
            changeBranchMenu { bm -> bm.copy(categories = bm.categories + bc) }
            showSnackBar("Category '${category.name}' added for this branch only.")
            return
        }
        _uiState.update { state ->
            state.copy(categories = state.categories + category)
        }
        syncCatalogWithCloud()
        showSnackBar("Category '${category.name}' added successfully!")
    }

}
