package com.zennero.app.ui.screens

/** Key factory that yields no key for any item. */
private object InventoryGridNullKey {
    /**
     * Returns null for every input, including a null item.
     */
    operator fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
