/*
 * Key function that gives every item a null key, whatever the item is.
 */
package com.zennero.app.ui.screens

import kotlin.jvm.internal.Lambda

object PrinterNoKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
