/*
 * Maps a grid index to the content type of that item.
 */
package com.zennero.app.ui.screens

private class OrdersItemsContentTypeB(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
