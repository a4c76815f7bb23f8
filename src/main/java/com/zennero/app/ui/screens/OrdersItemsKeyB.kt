/*
 * Turns a grid index into the key computed for that item.
 */
package com.zennero.app.ui.screens

private class OrdersItemsKeyB(
  private val key: (Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
