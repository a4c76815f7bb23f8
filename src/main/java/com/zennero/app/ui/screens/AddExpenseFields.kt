/*
 * Renders a three-field entry form for title, amount and bill reference, stacked in a column with
 * 10 dp between fields. Each field reads from and writes straight back to a MutableState owned by
 * the caller, so the caller sees every keystroke and must read those states itself when the form
 * is submitted.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class AddExpenseFields(
    private val newExpTitle: MutableState<String>,
    private val newExpAmount: MutableState<String>,
    private val newExpBillRef: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = newExpTitle.value,
                onValueChange = { newExpTitle.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Title") }
            )
            // The Number keyboard type only changes which soft keyboard appears; pasted or
            // hardware-typed letters are still stored unchanged, so the caller must parse and
            // validate the amount.
            OutlinedTextField(
                value = newExpAmount.value,
                onValueChange = {
                    newExpAmount.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Amount") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                )
            )
            // Free text with no length limit or keyboard hint.
            OutlinedTextField(
                value = newExpBillRef.value,
                onValueChange = {
                    newExpBillRef.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Bill Ref") }
            )
        }
    }
}
