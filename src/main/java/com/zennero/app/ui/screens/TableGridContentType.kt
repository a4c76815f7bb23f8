/*
 * Adapts a per-item content-type function into a lookup by grid index over a fixed item list.
 */
package com.zennero.app.ui.screens

private class TableGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
