/*
 * Renders a column of four outlined text fields, each bound both ways to a MutableState string
 * that the caller owns. Every keystroke is written straight back to its state. The caller reads
 * the edited name, quantity, unit and notes from those states. Nothing here validates, trims or
 * parses the text.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.zennero.app.ui.theme.primaryMaroon

// Edit fields for name, quantity, unit and notes.
class PurchaseItemEditForm(
    private val editPoName: MutableState<String>,
    private val editPoQty: MutableState<String>,
    private val editPoUnit: MutableState<String>,
    private val editPoNotes: MutableState<String>
) {
    /**
     * Must be called from a composable scope. Each recomposition shows the current values held in
     * the four states.
     */
    @Composable
    operator fun invoke() {
                            // The fields are spaced 10 dp apart and appear in the order name,
                            // quantity, unit, notes.
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Like the other three fields, it fills the row's width and shows
                                // a maroon border while focused.
                                OutlinedTextField(
                                    value = editPoName.value,
                                    onValueChange = { editPoName.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = `ComposableSingletons$AuxiliaryScreensKt`.lambda_133,
                                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                                )
                                // KeyboardType.Number only selects the soft keyboard.
                                // onValueChange stores any text it receives, so editPoQty can hold
                                // empty or non-numeric text, and whoever reads it must handle
                                // that.
                                OutlinedTextField(
                                    value = editPoQty.value,
                                    onValueChange = { editPoQty.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = `ComposableSingletons$AuxiliaryScreensKt`.lambda_134,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                                )
                                // The unit is free text entered with the default keyboard.
                                OutlinedTextField(
                                    value = editPoUnit.value,
                                    onValueChange = { editPoUnit.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = `ComposableSingletons$AuxiliaryScreensKt`.lambda_135,
                                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                                )
                                // Notes use the same binding, and an empty value is stored as an
                                // empty string.
                                OutlinedTextField(
                                    value = editPoNotes.value,
                                    onValueChange = { editPoNotes.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = `ComposableSingletons$AuxiliaryScreensKt`.lambda_136,
                                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                                )
                            }
    }
}
