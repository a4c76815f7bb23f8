package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

// Returns focus to the root when nothing else should hold it; failures from requestFocus are ignored.
internal suspend fun CoroutineScope.focusOnDialogEffect(
    anyDialogOpen: Boolean,
    searchFocused: MutableState<Boolean>,
    rootFocus: FocusRequester,
) {
    // Skipped while a dialog is open or search holds focus, so neither loses focus to the root.
    if (!anyDialogOpen && !searchFocused.value) {
        runCatching { rootFocus.requestFocus() }
    }
}
