/*
 * Adapts a per-item span function to index-based lookup by passing the span scope and the entry at
 * index.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class OrdersItemsSpanB(
  private val span: (
    LazyGridItemSpanScope,
    Any?
  ) -> GridItemSpan,
  private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * An index outside items throws IndexOutOfBoundsException.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope,
      items[index])
}
