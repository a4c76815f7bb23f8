/*
 * Renders a maroon Lock Terminal button that clears the caller's confirmation flag before running
 * the lock callback.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * Private, so only this file can call it; confirmLock is caller-owned state, so setting it false
 * recomposes whatever reads it.
 */
@Composable
private fun LockTerminalButton(
    onLockTerminalClick: () -> Unit,
    confirmLock: MutableState<Boolean>
) {
    // Close the confirmation before locking the terminal
    Button(
        onClick = { 
            confirmLock.value = false
            onLockTerminalClick() 
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = PrimaryMaroon
        )
    ) {
        Text(
            "Lock Terminal",
            color = Color.White
        )
    }
}
