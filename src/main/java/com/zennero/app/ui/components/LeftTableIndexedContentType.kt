/*
 * Adapts a per-table content-type function to an index-based lookup by applying it to the table at
 * that position in items.
 */
package com.zennero.app.ui.components

import com.zennero.app.model.RestaurantTable

class LeftTableIndexedContentType(
    private val contentType: (RestaurantTable) -> Any?,
    private val items: List<RestaurantTable>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
