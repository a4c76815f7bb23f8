/*
 * Turns a per-item content-type function into a per-index one for a lazy grid.
 */
package com.zennero.app.ui.screens

private class InventoryGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
