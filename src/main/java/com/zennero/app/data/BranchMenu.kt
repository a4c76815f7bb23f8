/*
 * Holds one branch's menu as an immutable value: its items, categories, hidden item and category
 * ids, and per-category name and sub-category overrides.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem

/** One branch's menu. All fields default to empty. */
data class BranchMenu(
    val items: List<MenuItem> = emptyList(),
    val categories: List<Category> = emptyList(),
    val hiddenItems: Set<String> = emptySet(),
    val hiddenCats: Set<String> = emptySet(),
    /** category name/nameAr, catId → (name, nameAr) */
    val catNames: Map<String, Pair<String, String>> = emptyMap(),
    /** sub-categories, catId → list */
    val catSubs: Map<String, List<String>> = emptyMap()
) {
    /**
     * True only when every collection is empty. The codec skips such menus when encoding, so they
     * disappear on a round trip.
     */
    fun isEmpty(): Boolean = items.isEmpty() && categories.isEmpty() &&
        hiddenItems.isEmpty() && hiddenCats.isEmpty() && catNames.isEmpty() && catSubs.isEmpty()
}
