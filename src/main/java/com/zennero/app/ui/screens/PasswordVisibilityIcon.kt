/*
 * Shows an open eye icon when the given visibility flag is true and a crossed-out eye when it is
 * false, with no content description; it only reads the flag and never changes it.
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PasswordVisibilityIcon(isPasswordVisible: MutableState<Boolean>) {
    Icon(
        if (isPasswordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        null
    )
}
