/*
 * Turns hardware key-down events into the string keys that cashCounterPress takes, passing it the
 * shared pad state each time. Returning true marks the event as consumed, and returning false lets
 * other handlers see it.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/**
 * Hardware keyboard handler for the cash counter: digits, decimal separator,
 * backspace and enter are forwarded to the counter's key press logic.
 */
internal class CashCounterKeyHandler(
    private val showPad: MutableState<Boolean>,
    private val texts: SnapshotStateList<String>,
    private val selected: MutableState<Int>,
    private val direct: MutableState<String>,
    private val onChange: (Double, String) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is handled, so releasing a key does not press it a second time.
        if (event.type != KeyEventType.KeyDown) return false
        val c = event.utf16CodePoint.toChar()
        return when {
            // A digit first makes the pad visible through cashCounterSetShowPad and then presses.
            // Dot and comma both become "." and count only when cashCounterSelected is below zero;
            // otherwise they fall through to the checks below and are left unhandled.
            c in '0'..'9' -> { cashCounterSetShowPad(showPad, true); cashCounterPress(texts, selected, direct, showPad, onChange, c.toString()); true }
            (c == '.' || c == ',') && cashCounterSelected(selected) < 0 -> { cashCounterPress(texts, selected, direct, showPad, onChange, "."); true }
            // Backspace and Enter are matched by key rather than by character and become "⌫" and
            // "OK". NumPadEnter counts as Enter.
            event.key == Key.Backspace -> { cashCounterPress(texts, selected, direct, showPad, onChange, "⌫"); true }
            event.key == Key.Enter || event.key == Key.NumPadEnter -> { cashCounterPress(texts, selected, direct, showPad, onChange, "OK"); true }
            else -> false
        }
    }
}
