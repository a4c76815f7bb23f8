/*
 * Adapts a per-item key function into a lookup by index over the given list.
 */
package com.zennero.app.ui.screens

private class TableGridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
