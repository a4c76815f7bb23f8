/*
 * Binds two caller-owned string states to full-width outlined text fields placed in the caller's
 * ColumnScope, address first and receipt footer second. Every edit replaces the state's value, so
 * the caller reads the current text from the same holders; nothing here trims or validates it.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * Renders the address field and receipt footer field.
 */
internal class AddressAndFooterFields(
    private val addressText: MutableState<String>,
    private val footerNote: MutableState<String>,
) {
    /**
     * Running inside with(profileSectionScope) places both fields in the caller's column, stacked
     * below whatever it has already emitted.
     */
    @Composable
    operator fun invoke(profileSectionScope: ColumnScope) { with(profileSectionScope) {
            // fillMaxWidth is used here instead of a FieldPair, so the address takes a whole row.
            OutlinedTextField(
                value = addressText.value,
                onValueChange = { addressText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Business Address") },
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
            )

            // The footer text is stored exactly as typed, an empty string included.
            OutlinedTextField(
                value = footerNote.value,
                onValueChange = { footerNote.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Receipt Footer (Thank you message)") },
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
            )
    } }
}
