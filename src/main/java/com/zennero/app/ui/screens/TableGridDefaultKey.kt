/*
 * A singleton that can be used wherever an (Any?) -> Any? function is expected.
 */
package com.zennero.app.ui.screens

// Yields no value for any item.
object TableGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
