/*
 * Turns a list index into a content type by applying contentType to the item at that index; the
 * result may be null.
 */
package com.zennero.app.ui.screens

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
