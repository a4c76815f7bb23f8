/*
 * Turns a per-order span function into the index-based span lambda a lazy grid calls.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.zennero.app.model.OrderRecord

internal class OrderGridItemsSpanCopy(
    private val span: (LazyGridItemSpanScope, OrderRecord) -> GridItemSpan,
    private val items: List<OrderRecord>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope is passed through unchanged, and the span is computed from the order
     * at that index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
