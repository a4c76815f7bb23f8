/*
 * Lays out four editable profile fields as two side-by-side rows inside the caller's column. Every
 * value lives in a MutableState owned by the caller, and each field reads that state and writes
 * each edit straight back, so the caller sees every keystroke and decides when to save. The
 * password field's masking is driven by a shared visibility flag, and the same flag object is
 * handed to PasswordVisibilityIcon.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zennero.app.ui.theme.primaryMaroon

/**
 * The ColumnScope receiver means this can only be called from inside a Column, and the two rows
 * stack vertically there. No input is validated or trimmed, so empty or malformed text is stored
 * exactly as typed.
 */
@Composable
internal fun ColumnScope.ProfileSection(
        contactPhone: MutableState<String>,
        emailAddress: MutableState<String>,
        managerPassword: MutableState<String>,
        taxRegNumber: MutableState<String>,
        isPasswordVisible: MutableState<Boolean>
) {
            // Both fields use weight(1f), so they split the width left after the 12dp gap equally.
            // For example, a 412dp row gives each field (412 − 12) / 2 = 200dp. Top alignment
            // keeps their tops level if one field grows taller.
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // The raw text is stored unfiltered, so letters or symbols are accepted in the
                // phone field.
                OutlinedTextField(
                        value = contactPhone.value,
                        onValueChange = { contactPhone.value = it },
                        label = { Text("Contact Phone") },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )

                OutlinedTextField(
                        value = emailAddress.value,
                        onValueChange = { emailAddress.value = it },
                        label = { Text("Email Address") },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )
            }

            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
            ) {
                // Masking only changes how the text is displayed, and managerPassword.value always
                // holds the plain text.
                OutlinedTextField(
                        value = managerPassword.value,
                        onValueChange = { managerPassword.value = it },
                        label = { Text("Password") },
                        modifier = Modifier.weight(1f),
                        // The password is masked unless the user has toggled it visible
                        visualTransformation =
                                if (isPasswordVisible.value) VisualTransformation.None
                                else PasswordVisualTransformation(),
                        trailingIcon = { PasswordVisibilityIcon(isPasswordVisible) },
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )

                // The tax number is accepted as free text with no format check.
                OutlinedTextField(
                        value = taxRegNumber.value,
                        onValueChange = { taxRegNumber.value = it },
                        label = { Text("Tax Number") },
                        modifier = Modifier.weight(1f),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )
            }

}
