package com.zennero.app.ui.components

// Default key provider: items get no explicit key.
object CompactTableDefaultKey : (Any?) -> Nothing? {
    /**
     * Takes any item type, so one object serves every list.
     */
    override fun invoke(item: Any?): Nothing? = null
}
