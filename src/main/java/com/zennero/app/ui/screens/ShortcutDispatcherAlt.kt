package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Same unfiltered dispatch as dashboardKeyHandler. Cached per anyDialogOpen, with the
 * other arguments captured at that composition.
 */
@Composable
internal fun centerMenuKeyHandler(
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
    { it: KeyEvent -> handleShortcut(anyDialogOpen, viewModel, uiState, isCustomerDialogOpen, isShortcutHelpOpen, searchFocused, tableEntry, swallowEnterUp, searchFocus, it) }
}
