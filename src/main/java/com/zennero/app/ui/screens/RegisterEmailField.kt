/*
 * Email input for registration: an outlined text field labelled Email, with its focused border in
 * primaryMaroon and its text kept in state that the caller owns.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

@Composable
internal fun RegisterEmailField(emailText: MutableState<String>, m: Modifier) {
    OutlinedTextField(
        value = emailText.value, onValueChange = { emailText.value = it }, modifier = m,
        label = { Text("Email") }, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
    )
}
