/*
 * Shows a small bold row label that reads "Add" until added is true and then switches to "Added
 * ✓".
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

@Composable
fun RowScope.PoCatalogAddLabel(added: Boolean) {
    Text(
        text = if (added) "Added ✓" else "Add",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
