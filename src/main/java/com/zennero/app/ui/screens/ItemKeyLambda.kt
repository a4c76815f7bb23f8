/*
 * Turns a list index into a key by applying key to the item at that index; an out-of-range index
 * throws.
 */
package com.zennero.app.ui.screens

import kotlin.jvm.internal.Lambda

class ItemKeyLambda<T>(private val key: Function1<T, Any>, private val items: List<T>) : Lambda<Any>(1),
    Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
