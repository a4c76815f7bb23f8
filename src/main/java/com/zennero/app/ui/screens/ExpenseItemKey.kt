/*
 * Turns a list index into an item key by applying key to the item at that index.
 */
package com.zennero.app.ui.screens

import kotlin.jvm.internal.Lambda

class ExpenseItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        val index: Int = it
        return key.invoke(items.get(index))
    }
}
