/*
 * Renders a column of three outlined text fields for entering an expense, each bound two-way to a
 * MutableState held by the caller. Every keystroke writes the new text straight into its state,
 * and reading that state in the field's value makes Compose redraw with it. No parsing or checking
 * happens here; the save button does that later.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Edits the three shared states that LocalExpenseSaveButton reads when saving an
 * expense.
 */
internal class AddExpenseForm(private val newExpTitle: MutableState<String>,
    private val newExpAmount: MutableState<String>,
    private val newExpBillRef: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = newExpTitle.value,
                    onValueChange = { newExpTitle.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Expense Title") }
                )
                // The amount stays a raw string. The number keyboard is only a hint, so any text
                // can still arrive, and the save button turns unparseable text into 0.0.
                OutlinedTextField(
                    value = newExpAmount.value,
                    onValueChange = { newExpAmount.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Amount (OMR)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // This field may be left empty, because saving stores a blank reference as
                // CASH-BILL.
                OutlinedTextField(
                    value = newExpBillRef.value,
                    onValueChange = { newExpBillRef.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Bill Reference") }
                )
            }
    }
}
