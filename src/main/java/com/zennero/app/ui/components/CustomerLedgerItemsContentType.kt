/*
 * Maps a list index to the content type that the supplied function gives for the entry there.
 */
package com.zennero.app.ui.components

import com.zennero.app.data.CustomerEntry
import kotlin.jvm.internal.Lambda

class CustomerLedgerItemsContentType(
    private val contentType: Function1<CustomerEntry, Any?>,
    private val items: List<CustomerEntry>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? {
        return contentType.invoke(items[index])
    }

}
