/*
 * Shows a "Cancel" button that only clears the reprint target, leaving any typed code or error
 * untouched.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.model.OrderRecord

internal class DismissReprintButton(private val reprintOrderDelegate: MutableState<OrderRecord?>) :
    @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
            // Remembered without keys, so the same lambda is kept across recompositions.
            val onClick: () -> Unit = remember {
                {
                    reprintOrderDelegate.value = null
                }
            }
            TextButton(onClick = onClick, content = { Text("Cancel") })
    }
}
