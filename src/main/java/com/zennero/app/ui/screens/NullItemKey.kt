/*
 * A one-argument function that ignores its input and always returns null, shared through the
 * single INSTANCE field.
 */
package com.zennero.app.ui.screens

import kotlin.jvm.internal.Lambda

class NullItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = NullItemKey()
    }
}
