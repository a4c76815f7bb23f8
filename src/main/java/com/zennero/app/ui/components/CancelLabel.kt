/*
 * Shows a row cancel label whose text is picked from the given language name.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CancelLabel(currentLanguage: String) {
    // Only exact names match, so any other value, including different casing, falls back to
    // English.
    val label = when (currentLanguage) {
        "Arabic" -> "إلغاء"
        "Bengali" -> "বাতিল"
        else -> "Cancel"
    }
    Text(text = label)
}
