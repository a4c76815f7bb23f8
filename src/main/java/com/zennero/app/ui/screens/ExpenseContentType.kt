/*
 * Turns a list index into a content type by applying contentType to the item at that index.
 */
package com.zennero.app.ui.screens

import kotlin.jvm.internal.Lambda

class ExpenseContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        val index: Int = it
        return contentType.invoke(items.get(index))
    }
}
