/*
 * A status callback that ignores the total and ok counts.
 */
package com.zennero.app.ui.screens

internal object IgnoreStatusCallback : (Int, Int) -> Unit {
    override fun invoke(total: Int, ok: Int) {}
}
