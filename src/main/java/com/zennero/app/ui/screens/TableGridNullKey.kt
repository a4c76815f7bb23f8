/*
 * A key function that ignores its argument and always returns null.
 */
package com.zennero.app.ui.screens

private object TableGridNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
