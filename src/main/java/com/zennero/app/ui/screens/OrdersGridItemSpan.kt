/*
 * Adapts a per-order span function to the index-based form a lazy grid takes, passing the span
 * scope through unchanged alongside items[index].
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zennero.app.model.OrderRecord

private class OrdersGridItemSpan(
    private val span: (LazyGridItemSpanScope, OrderRecord) -> GridItemSpan,
    private val items: List<OrderRecord>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
