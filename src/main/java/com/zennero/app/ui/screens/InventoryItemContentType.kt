/*
 * Turns an item index into a content type by applying contentType to items[index].
 */
package com.zennero.app.ui.screens

private class InventoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
