/*
 * Turns an item index into a key by applying key to items[index].
 */
package com.zennero.app.ui.screens

private class InventoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
