package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Keys the dashboard takes before the focused field sees them (see dashboardPreviewKeyHandler). */
internal val shortcutFunctionKeys: Set<Key> = setOf(
    Key.F1, Key.F2, Key.F3, Key.F4, Key.F5, Key.F6,
    Key.F7, Key.F8, Key.F9, Key.F10, Key.F11, Key.F12
)

private val digitKeys = listOf(
    Key.Zero, Key.One, Key.Two, Key.Three, Key.Four,
    Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine
)
private val numPadDigitKeys = listOf(
    Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4,
    Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9
)

/**
 * Dashboard keyboard shortcuts (listed in ShortcutHelpDialog). Function keys run billing actions,
 * PageUp / PageDown step through the categories, and digits typed outside the search field build a
 * table number that Enter opens (Backspace edits it, Escape drops it). Only key-downs are acted
 * on, and nothing is taken while a dialog is open. Returns true when the key was used.
 */
internal fun handleShortcut(
    anyDialogOpen: Boolean,
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    isCustomerDialogOpen: MutableState<Boolean>,
    isShortcutHelpOpen: MutableState<Boolean>,
    searchFocused: MutableState<Boolean>,
    tableEntry: MutableState<String>,
    swallowEnterUp: MutableState<Boolean>,
    searchFocus: FocusRequester,
    e: KeyEvent,
): Boolean {
    if (anyDialogOpen || e.type != KeyEventType.KeyDown) return false
    when (e.key) {
        Key.F1 -> runCatching { searchFocus.requestFocus() }
        Key.F2 -> viewModel.createActiveKotOrder()
        Key.F3 -> viewModel.quickCashPayment()
        Key.F4 -> viewModel.quickCardPayment()
        Key.F5 -> viewModel.openPaymentDialog()
        Key.F6 -> viewModel.openDiscountDialog()
        Key.F7 -> viewModel.openSplitBillDialog()
        Key.F8 -> viewModel.holdCurrentOrder()
        Key.F9 -> viewModel.nextBill()
        Key.F10 -> isCustomerDialogOpen.value = true
        Key.F11 -> viewModel.openInvoicePreview()
        Key.F12 -> isShortcutHelpOpen.value = true
        Key.PageUp -> viewModel.stepCategory(-1)
        Key.PageDown -> viewModel.stepCategory(1)
        else -> {
            // Table number entry. Digits go to the search field while it has focus.
            val digit = digitKeys.indexOf(e.key).takeIf { it >= 0 }
                ?: numPadDigitKeys.indexOf(e.key).takeIf { it >= 0 }
            if (digit != null && !searchFocused.value) {
                if (tableEntry.value.length < 4) tableEntry.value += digit
                return true
            }
            if (tableEntry.value.isEmpty()) return false
            when (e.key) {
                Key.Backspace -> tableEntry.value = tableEntry.value.dropLast(1)
                Key.Escape -> tableEntry.value = ""
                Key.Enter, Key.NumPadEnter -> {
                    val number = tableEntry.value.toIntOrNull()
                    tableEntry.value = ""
                    // The Enter key-up that follows is swallowed, so it reaches no button.
                    swallowEnterUp.value = true
                    val table = uiState.value.myTables.firstOrNull { it.number == number }
                    if (table != null) viewModel.selectTable(table)
                    else viewModel.showSnackBar("Table $number not found")
                }
                else -> return false
            }
        }
    }
    return true
}
