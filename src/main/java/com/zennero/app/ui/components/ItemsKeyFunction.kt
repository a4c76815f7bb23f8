/*
 * Maps a list index to its item's key through the given key function.
 */
package com.zennero.app.ui.components

class ItemsKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
