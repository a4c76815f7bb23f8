/*
 * Edits five purchase-order text fields whose values live in MutableState holders passed in by the
 * caller, so the caller keeps ownership and reads the entered text when it saves. Each field shows
 * the current holder value and writes every edit straight back, which triggers recomposition with
 * the new text. The numeric values stay strings, so any parsing is left to whoever reads them.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zennero.app.ui.components.Text

/**
 * Input fields for a new purchase order in the settings screen: name, then
 * qty / box / unit side by side, then notes.
 *
 * The numeric fields keep only digits and '.', capped at 8 characters.
 */
class SettingsPoFields(
    private val newPoName: MutableState<String>,
    private val newPoQty: MutableState<String>,
    private val newPoBox: MutableState<String>,
    private val newPoUnit: MutableState<String>,
    private val newPoNotes: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Name
            OutlinedTextField(value = newPoName.value, onValueChange = { newPoName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("PO Name") })
            // Each of the three fields gets weight(1f), so they split the row width into equal
            // thirds.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The filter runs before take(8), so only kept characters count toward the cap:
                // pasting "12,345,678.9" becomes "12345678.9" and then "12345678". A minus sign or
                // comma is always dropped.
                OutlinedTextField(value = newPoQty.value, onValueChange = { newPoQty.value = it.filter { c -> c.isDigit() || c == '.' }.take(8) }, modifier = Modifier.weight(1f), label = { Text("Qty") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(value = newPoBox.value, onValueChange = { newPoBox.value = it.filter { c -> c.isDigit() || c == '.' }.take(8) }, modifier = Modifier.weight(1f), label = { Text("Box") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(value = newPoUnit.value, onValueChange = { newPoUnit.value = it.filter { c -> c.isDigit() || c == '.' }.take(8) }, modifier = Modifier.weight(1f), label = { Text("Unit") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            }
            // Unlike the numeric fields this one is not singleLine, so notes may wrap across
            // several lines.
            OutlinedTextField(value = newPoNotes.value, onValueChange = { newPoNotes.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Notes") })
        }
    }
}
