/*
 * Builds the return dialog's confirm button, which closes the dialog and requests a return of
 * returnableUnits units, labelled by OrderItemRowReturnLabel.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/** Extracted lambda from OrderItemRow (RightBillingPanel.kt). */
internal class OrderItemRowReturnButton(
    private val onReturn: (Int) -> Unit,
    private val returnableUnits: Int,
    private val isReturnDialogOpen: MutableState<Boolean>,
    private val currentLanguage: String,
    private val returnRed: Color,
) {
    @Composable
    operator fun invoke() {
        // The dialog flag is cleared before onReturn runs, so the dialog is marked closed before
        // the callback's work begins.
        TextButton(onClick = { isReturnDialogOpen.value = false; onReturn(returnableUnits) }) { with(OrderItemRowReturnLabel(currentLanguage, returnRed)) { invoke() } }
    }
}
