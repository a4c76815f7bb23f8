/*
 * Text button that closes the add-expense dialog by clearing its shared open flag.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExpenseCancelButton(private val isAddExpenseDialogOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Closing here leaves the title, amount and bill reference states as they are.
        TextButton(onClick = { isAddExpenseDialogOpen.value = false }) {
            Text("Cancel")
        }
    }
}
