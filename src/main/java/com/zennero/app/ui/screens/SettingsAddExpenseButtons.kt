/*
 * Renders a row of two rounded buttons for the expense section. One asks the view model to print
 * expense entries. The other opens the add-expense dialog by flipping a flag in state that the
 * caller owns and observes.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosViewModel

@Composable
fun SettingsAddExpenseButtons(
    viewModel: PosViewModel,
    isAddExpenseDialogOpen: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Always passes the same fixed label to printExpenses, so this button offers no choice of
        // entries.
        OutlinedButton(
            onClick = { viewModel.printExpenses("All entries") },
            shape = RoundedCornerShape(8.dp),
        ) { Text("Generate expense report") }
        // Only ever sets the flag to true. Nothing in this row resets it.
        Button(
            onClick = { isAddExpenseDialogOpen.value = true },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
        ) { Text("Add expense") }
    }
}
