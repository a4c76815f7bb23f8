/*
 * Shows two full-width outlined text fields inside a column: one for address lines and one for a
 * receipt footer note. Each field reads from and writes to a MutableState owned by the caller, so
 * the caller always holds the current text and recomposition redraws the field.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

@Composable
internal fun ColumnScope.SettingsAddressFields(
    addressText: MutableState<String>,
    footerNote: MutableState<String>
) {
    // Newlines are kept as typed, because the value is stored unchanged and the field is not
    // limited to a single line.
    OutlinedTextField(
        value = addressText.value,
        onValueChange = { addressText.value = it },
        label = { Text("Address lines (newlines OK)") },
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
    )
    OutlinedTextField(
        value = footerNote.value,
        onValueChange = { footerNote.value = it },
        label = { Text("Receipt footer note") },
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
    )
}
