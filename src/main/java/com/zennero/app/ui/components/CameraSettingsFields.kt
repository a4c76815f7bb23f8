/*
 * Renders the name, user and password inputs for a camera, with status lines below them. All
 * values live in MutableState owned by the caller, so the parent keeps the entered data and drives
 * the trying and err flags. The fields write into that state on each keystroke. The two status
 * texts only read it.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CameraSettingsFields(
    name: MutableState<String>,
    user: MutableState<String>,
    err: MutableState<String?>,
    pass: MutableState<String>,
    trying: MutableState<Boolean>,
) {
    val nameV = name.value
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Input longer than 30 characters is cut, so a 42-character paste keeps its first 30.
        // Unlike the credential fields, renaming leaves err as it is.
        OutlinedTextField(
            value = nameV,
            onValueChange = { name.value = it.take(30) },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Editing the credentials clears the last connection error
        OutlinedTextField(
            value = user.value,
            onValueChange = {
                user.value = it
                err.value = null
            },
            label = { Text("User") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The screen masks the password and asks for a password keyboard, but pass.value still
        // holds the plain text the caller reads.
        OutlinedTextField(
            value = pass.value,
            onValueChange = {
                pass.value = it
                err.value = null
            },
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown while the caller's trying flag is set. It does not hide the error line, so both
        // lines can appear together.
        if (trying.value) {
            Text(
                text = "Connecting and taking a test picture…",
                color = Blue,
                fontSize = 12.sp,
            )
        }
        // Shown only when err is non-null, prefixed with a cross mark. Editing the user or
        // password sets err back to null and removes it.
        err.value?.let { m ->
            Text(
                text = "❌ $m",
                color = Color(0xFFDC2626),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
