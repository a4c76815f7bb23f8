/*
 * A singleton no-op that fits the (done, total) progress callback signature.
 */
package com.zennero.app.ui.screens

// Progress callback for the printer status check; the progress is intentionally ignored.

internal object IgnoreProgress : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) = Unit
}
