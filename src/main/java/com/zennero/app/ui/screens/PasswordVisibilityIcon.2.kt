/*
 * Shows an eye icon that mirrors the shared boolean: Visibility while it is true, VisibilityOff
 * while it is false.
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordVisibilityIcon(private val isPasswordVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading value during composition subscribes this icon, so it redraws whenever any holder
        // flips the flag.
        Icon(
            if (isPasswordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
            contentDescription = "Toggle Password Visibility"
        )
    }
}
