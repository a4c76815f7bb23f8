/*
 * Turns a per-item contentType function into a lookup by index by applying it to items[index].
 */
package com.zennero.app.ui.components

class CustomerDialogItemContentType(
    private val contentType: Function1<@ParameterName(name = "it") Any, @ParameterName(name = "it") Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
