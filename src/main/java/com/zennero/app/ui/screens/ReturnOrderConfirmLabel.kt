/*
 * Lays out a return confirmation label inside the caller's row: a 16dp undo icon, a 6dp gap and
 * the bold localized caption.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text

@Composable
internal fun RowScope.ReturnOrderConfirmLabel(
    currentLanguage: String
) {
    // The auto-mirrored undo icon flips in right-to-left layouts. It has no content description,
    // so the caption is the only text that describes the action.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Undo,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        text = Localization.get("Confirm Return", currentLanguage),
        fontWeight = FontWeight.Bold
    )
}
