/*
 * A content-type function that ignores its item and always returns null.
 */
package com.zennero.app.ui.components

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
