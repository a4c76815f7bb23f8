/*
 * Draws an amount dialog's confirm button, tinted with the given color; on click it hands the
 * fixed amount and the current note and payment method values to onSave.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class AmountDialogConfirmButton(
    private val onSave: (amount: Double, note: String?, paymentMethod: String?) -> Unit,
    private val value: Double,
    private val color: Color,
    private val note: MutableState<String>,
    private val method: MutableState<String>,
    private val confirm: String,
) {
    @Composable
    operator fun invoke() {
        // The note and method states are read when the button is clicked, not when it is composed.
        Button(onClick = {
            onSave(
                value,
                note.value,
                method.value
            )
        },
            enabled = value > 0,
            colors = ButtonDefaults.buttonColors(
                containerColor = color
            )) {
            Text(confirm, fontWeight = FontWeight.Bold)
        }
    }
}
