/*
 * Adds three fixed language entries to an open dropdown menu. Each entry passes its display name
 * to onLanguageChange and then closes the menu by setting the shared expanded state to false.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.LanguageMenuItems(
    onLanguageChange: (String) -> Unit,
    langMenuExpanded: MutableState<Boolean>
) {
    // The label text is also the value sent to the callback, so renaming an entry changes what the
    // caller receives.
    DropdownMenuItem(
        text = { Text("English") },
        onClick = {
            onLanguageChange("English")
            langMenuExpanded.value = false
        }
    )
    DropdownMenuItem(
        text = { Text("Arabic") },
        onClick = {
            onLanguageChange("Arabic")
            langMenuExpanded.value = false
        }
    )
    DropdownMenuItem(
        text = { Text("Bengali") },
        onClick = {
            onLanguageChange("Bengali")
            langMenuExpanded.value = false
        }
    )
}
