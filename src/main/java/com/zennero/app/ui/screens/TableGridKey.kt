/*
 * Turns a per-item key function into a per-index one; an index outside items throws.
 */
package com.zennero.app.ui.screens

class TableGridKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
