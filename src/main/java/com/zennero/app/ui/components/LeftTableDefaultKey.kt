package com.zennero.app.ui.components

// Default key provider: items get no explicit key.
object LeftTableDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
