/*
 * A singleton that can stand in for an (Any?) -> Any? function; it ignores its input.
 */
package com.zennero.app.ui.screens

// Yields no value for any item.
object Grid2DefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
