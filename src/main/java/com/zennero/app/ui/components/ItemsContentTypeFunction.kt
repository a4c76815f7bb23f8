/*
 * Turns a per-item content-type function into an index lookup; the index must lie within items.
 */
package com.zennero.app.ui.components

class ItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
