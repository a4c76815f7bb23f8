/*
 * Shows a single-line outlined search field whose text is read from and written to a MutableState
 * owned by the caller, so every keystroke reaches whatever else observes that state. The caller
 * also supplies the modifier.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

internal class ItemsSoldSearchField(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        // Delegating to query means reading q reads the shared state and assigning q writes to it.
        var q by query
        val style = TextStyle(fontSize = 13.sp)
        val sh = RoundedCornerShape(10.dp)
        OutlinedTextField(
            value = q,
            onValueChange = remember { { p: String -> q = p } },
            modifier = m,
            textStyle = style,
            placeholder = { Text("Search") },
            singleLine = true,
            shape = sh,
        )
    }
}
