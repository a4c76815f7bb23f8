/*
 * Turns a key-down of Enter or numeric-keypad Enter into one addSub call with the shared subs list
 * and newSub state, and reports the event as consumed.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SubKeyHandler(
    private val subs   : SnapshotStateList<String>,
    private val newSub : MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Requiring KeyDown keeps the matching key-up from calling addSub a second time.
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
            addSub(subs, newSub)
            return true
        }
        return false
    }
}

/** Adds the typed sub-category once (trimmed, compared ignoring case) and clears the field. */
internal fun addSub(subs: SnapshotStateList<String>, newSub: MutableState<String>) {
    val s = newSub.value.trim()
    if (s.isNotEmpty() && subs.none { it.equals(s, ignoreCase = true) }) subs.add(s)
    newSub.value = ""
}
