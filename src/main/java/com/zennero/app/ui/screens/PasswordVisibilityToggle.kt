/*
 * Wraps the visibility icon in a button whose click inverts the shared flag; the icon gets the
 * same MutableState, so its glyph follows each click.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordVisibilityToggle(private val isPasswordVisible: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { isPasswordVisible.value = !isPasswordVisible.value }) {
            PasswordVisibilityIcon(isPasswordVisible)()
        }
    }
}
