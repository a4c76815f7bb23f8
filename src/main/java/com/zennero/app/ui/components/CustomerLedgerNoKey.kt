/*
 * Takes one argument, ignores it, and always returns null.
 */
package com.zennero.app.ui.components

import kotlin.jvm.internal.Lambda

object CustomerLedgerNoKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }

}
