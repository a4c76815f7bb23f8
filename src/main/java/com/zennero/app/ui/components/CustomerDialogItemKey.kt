/*
 * Turns a per-item key function into a lookup by index by applying it to items[index].
 */
package com.zennero.app.ui.components

class CustomerDialogItemKey(
    private val key: Function1<@ParameterName(name = "it") Any, @ParameterName(name = "it") Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
