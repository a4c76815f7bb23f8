/*
 * Edits the menu categories, menu items and tables held in UI state. Category edits and deletions
 * take one of two paths, chosen by whether the device is a branch device. On a branch device they
 * go through changeBranchMenu into a per-branch menu, where a category the branch owns is changed
 * outright and a shared one is overridden or hidden. On the main store the state lists are
 * replaced and syncCatalogWithCloud runs. A rename is carried into printer assignments, whose
 * entries hold a category name alone or followed by " › " and a sub-part, and the printers are
 * then saved.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.BranchMenu
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.RestaurantTable
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    fun updateCategory(category: Category) {
        if (_uiState.value.isBranchDevice) {
            // Branch: override kept in the branch menu; printer assignments follow a rename
            val oldName = _uiState.value.categories.find { it.id == category.id }?.name
            // A missing branch menu counts as not owned, so the edit is stored as name and
            // sub-category overrides keyed by id.
            val isOwned  = branchMenuOf(_uiState.value)?.categories?.any { it.id == category.id } == true
            changeBranchMenu { m -> if (isOwned)
                // The branch's own copy is replaced and stamped with the current branchId.
                m.copy(categories = m.categories.map { if (it.id == category.id) category.copy(branchId = _uiState.value.branchId) else it })
            else
                m.copy(catNames = m.catNames + (category.id to (category.name.trim() to category.nameAr.trim())),
                       catSubs = m.catSubs + (category.id to category.subCategories))
            }
            if (oldName != null && oldName != category.name.trim()) {
                _uiState.update { s ->
                    s.copy(printersList = s.printersList.map { pc ->
                        if (pc.assignedCategories.any { it == oldName || it.startsWith("$oldName › ") })
                            pc.copy(assignedCategories = pc.assignedCategories.map { name ->
                                when {
                                    name == oldName                -> category.name.trim()
                                    // For example, renaming "Drinks" to "Beverages" turns "Drinks
                                    // › Hot" into "Beverages › Hot", because removePrefix leaves "
                                    // › Hot".
                                    name.startsWith("$oldName › ") -> category.name.trim() + name.removePrefix(oldName)
                                    else -> name
                                }
                            })
                        else pc
                    })
                }
                savePrinters()
            }
            showSnackBar("Category '${category.name}' updated for this branch only.")
            return
        }
        // Main store: replace the category and rename it in printer assignments
        val old = _uiState.value.categories.find { it.id == category.id } ?: return
        val oldName = old.name
        // Unlike the branch path, names are compared and written untrimmed here.
        val nameChanged = oldName != category.name
        _uiState.update { state ->
            state.copy(
                categories = state.categories.map { if (it.id == category.id) category else it },
                printersList = if (nameChanged) {
                    state.printersList.map { pc ->
                        if (pc.assignedCategories.any { it == oldName || it.startsWith("$oldName › ") })
                            pc.copy(assignedCategories = pc.assignedCategories.map { name ->
                                when {
                                    name == oldName                -> category.name
                                    name.startsWith("$oldName › ") -> category.name + name.removePrefix(oldName)
                                    else -> name
                                }
                            })
                        else pc
                    }
                } else state.printersList
            )
        }
        // Printers are saved only when the name changed, while the catalogue is synced on every
        // update.
        if (nameChanged) savePrinters()
        syncCatalogWithCloud()
        showSnackBar("Category '${category.name}' updated.")
    }

    fun deleteCategory(categoryId: String) {
        if (_uiState.value.isBranchDevice) {
            // Branch: drop an own category with its items, or hide a shared one
            val isOwned = branchMenuOf(_uiState.value)?.categories?.any { it.id == categoryId } == true
            changeBranchMenu { m -> if (isOwned) {
                // Deleting an owned category also drops the branch items in it; a shared category
                // is only added to hiddenCats.
                m.copy(categories = m.categories.filter { it.id != categoryId },
                       items = m.items.filter { it.categoryId != categoryId })
            } else m.copy(hiddenCats = m.hiddenCats + categoryId) }
            showSnackBar("Category removed from this branch.")
            return
        }
        // Main store: remove the category and sync
        _uiState.update { it.copy(categories = it.categories.filter { c -> c.id != categoryId }) }
        syncCatalogWithCloud()
        showSnackBar("Category removed.")
    }

    fun bulkUploadMenuItems(items: List<MenuItem>, newCategories: List<Category> = emptyList()) {
        if (_uiState.value.isBranchDevice) { showSnackBar("Bulk import is only available on the main store."); return }
        _uiState.update { state ->
            val incomingById = items.associateBy { it.id }
            // Incoming items replace existing ones with the same id in place, and new ids are
            // appended: existing [A, B] with incoming [B', C] gives [A, B', C].
            val updatedExisting = state.allMenuItems.map { incomingById[it.id] ?: it }
            val brandNew = items.filter { nm -> state.allMenuItems.none { it.id == nm.id } }
            val updatedAll = updatedExisting + brandNew
            // New categories are added only when their id is absent; existing categories are kept
            // as they are.
            val allCats = state.categories + newCategories.filter { nc -> state.categories.none { it.id == nc.id } }
            state.copy(allMenuItems = updatedAll, categories = allCats)
        }
        // Runs after the update so the filtered list is rebuilt from the new allMenuItems.
        updateFilteredMenuItems()
        syncCatalogWithCloud()
        showSnackBar("1-Click Bulk Upload: ${items.size} food items uploaded & imported successfully!")
    }

    fun addTable(table: RestaurantTable) {
        // The table is appended as given, on either device type, and then synced.
        _uiState.update { state ->
            state.copy(tables = state.tables + table)
        }
        syncCatalogWithCloud()
        showSnackBar("Table '${table.name}' added successfully!")
    }

}
