/*
 * Turns a list index into a key by passing items[index] to key.
 */
package com.zennero.app.ui.components

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
