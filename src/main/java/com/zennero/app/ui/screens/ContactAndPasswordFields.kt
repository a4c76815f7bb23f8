/*
 * Binds five caller-owned MutableState holders to the text fields of a profile form and, when
 * invoked inside a ColumnScope, emits two FieldPair rows: contact phone and email first, then the
 * password and tax number fields. Each field writes every edit straight back into its holder, so
 * the caller reads the current values from the same objects it passed in, and Compose redraws when
 * they change. The password field's masking is read from isPasswordVisible, which is the same
 * state handed to passwordVisibilityIcon.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * Renders the Contact Phone + Email pair row, then the manager-password field
 * (with visibility toggle) and the tax/registration number field.
 */
internal class ContactAndPasswordFields(
    private val contactPhone: MutableState<String>,
    private val emailAddress: MutableState<String>,
    private val managerPassword: MutableState<String>,
    private val taxRegNumber: MutableState<String>,
    private val isPasswordVisible: MutableState<Boolean>,
) {
    /**
     * Being an operator invoke, an instance is called like a function, for example fields(this)
     * inside a Column, and only from within composition.
     */
    @Composable
    operator fun invoke(profileSectionScope: ColumnScope) { with(profileSectionScope) {
            // The first row's content comes from contactEmailFieldsContent, built from the phone
            // and email states alone.
            FieldPair(content = contactEmailFieldsContent(contactPhone, emailAddress))
            // Both fields get the same modifier fm from FieldPair, so their sizing within the row
            // is set there; when isPasswordVisible is false the password shows masked, yet
            // managerPassword still holds the plain text.
            FieldPair(content = { fm ->
                OutlinedTextField(
                    value = managerPassword.value,
                    onValueChange = { managerPassword.value = it },
                    modifier = fm,
                    label = { Text("Manager/Admin Password") },
                    trailingIcon = passwordVisibilityIcon(isPasswordVisible),
                    visualTransformation = if (isPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon),
                )
                OutlinedTextField(
                    value = taxRegNumber.value,
                    onValueChange = { taxRegNumber.value = it },
                    modifier = fm,
                    label = { Text("Tax / Registration Number") },
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon),
                )
            })
    } }
}
