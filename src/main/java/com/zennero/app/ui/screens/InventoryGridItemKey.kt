/*
 * Turns a per-item key function into an index-based one by reading items at the index.
 */
package com.zennero.app.ui.screens

class InventoryGridItemKey(
    val key: Function1<Any?, Any>,
    val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items.get(p1))
    }
}
