package com.zennero.app.ui.components

// Default content type for list items: none.
object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
