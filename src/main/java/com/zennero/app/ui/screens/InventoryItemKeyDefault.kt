/*
 * Default key function that returns null for every item, whatever it is.
 */
package com.zennero.app.ui.screens

private object InventoryItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
