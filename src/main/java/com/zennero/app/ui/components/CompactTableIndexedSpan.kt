/*
 * Adapts a per-table span function to the index-based form a lazy grid asks for, by looking up the
 * table at the index and calling the function inside the grid's span scope.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.zennero.app.model.RestaurantTable

class CompactTableIndexedSpan(
    private val span: LazyGridItemSpanScope.(RestaurantTable) -> GridItemSpan,
    private val items: List<RestaurantTable>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span function is an extension on LazyGridItemSpanScope, so it is called with the given
     * scope as its receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
