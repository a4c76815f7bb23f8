/*
 * Constant function that ignores its argument and always returns null.
 */
package com.zennero.app.ui.screens

// Default contentType of the grid's items() call: every order card gets null.
internal object OrderGridNullContentTypeCopy : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
