/*
 * Maps a grid index to its item's key; an index outside items throws.
 */
package com.zennero.app.ui.screens

class Grid2Key(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
