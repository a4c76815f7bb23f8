/*
 * Maps a grid index to its item's content type; a null result is kept as is.
 */
package com.zennero.app.ui.screens

class Grid2ContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
