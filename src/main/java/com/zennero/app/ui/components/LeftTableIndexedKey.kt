/*
 * Turns a per-table key function into an index-based one by first fetching items[index]; an index
 * outside the list throws.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.RestaurantTable

class LeftTableIndexedKey(
    private val key: (RestaurantTable) -> Any,
    private val items: List<RestaurantTable>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
