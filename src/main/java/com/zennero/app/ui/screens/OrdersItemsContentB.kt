/*
 * Draws one lazy-grid cell. The grid index picks an entry from items, which is cast to OrderRecord
 * and passed with the shared state to OrdersScreenViewOrderCard.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.model.OrderRecord

private class OrdersItemsContentB(
  private val items: List<Any?>,
  private val onTriggerEditOrder: (OrderRecord) -> Unit,
  private val viewingOrderDetails: MutableState<Any?>,
  private val dayNumbers: Map<String, Long>?,
  private val currentLanguage: String
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    val items = items
    val itemIndex = index
    // Throws if the entry is null or is not an OrderRecord.
    val order = items[itemIndex] as OrderRecord
    OrdersScreenViewOrderCard(onTriggerEditOrder, viewingOrderDetails, dayNumbers,
          currentLanguage, order)
  }
}
