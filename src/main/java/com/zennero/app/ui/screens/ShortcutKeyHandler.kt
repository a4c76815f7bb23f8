/*
 * Builds a filtering dashboard key handler. A flagged Enter key-up is swallowed, table-entry
 * editing keys and keys in shortcutFunctionKeys go to handleShortcut, and every other key returns
 * false so it stays unconsumed. The lambda is remembered per anyDialogOpen value.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun dashboardPreviewKeyHandler(
    anyDialogOpen: Boolean,
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    isCustomerDialogOpen: MutableState<Boolean>,
    isShortcutHelpOpen: MutableState<Boolean>,
    searchFocused: MutableState<Boolean>,
    tableEntry: MutableState<String>,
    swallowEnterUp: MutableState<Boolean>,
    searchFocus: FocusRequester,
): (KeyEvent) -> Boolean = remember(anyDialogOpen) {
    { e ->
        val isEnter = e.key == Key.Enter || e.key == Key.NumPadEnter
        // Consume one pending Enter key-up when flagged
        if (isEnter && e.type == KeyEventType.KeyUp && swallowEnterUp.value) {
            // Clearing the flag first limits swallowing to a single key-up, and returning true
            // consumes it.
            swallowEnterUp.value = false; true
        } else {
            when {
                // Entry keys are forwarded only while a table number is being typed: with
                // tableEntry "12", Backspace is forwarded, but with it empty the event falls to
                // the next checks. Neither branch checks the event type, so both key-down and
                // key-up reach handleShortcut.
                tableEntry.value.isNotEmpty() && (isEnter || e.key == Key.Backspace || e.key == Key.Escape) ->
                    handleShortcut(anyDialogOpen, viewModel, uiState, isCustomerDialogOpen, isShortcutHelpOpen, searchFocused, tableEntry, swallowEnterUp, searchFocus, e)
                e.key in shortcutFunctionKeys ->
                    handleShortcut(anyDialogOpen, viewModel, uiState, isCustomerDialogOpen, isShortcutHelpOpen, searchFocused, tableEntry, swallowEnterUp, searchFocus, e)
                else -> false
            }
        }
    }
}
