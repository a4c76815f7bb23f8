/*
 * Draws one of the screen's small named icons (the period arrows of the reports header).
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PlatformIcon(name: String) {
    Icon(
        imageVector = if (name == "ChevronLeft") Icons.Default.ChevronLeft else Icons.Default.ChevronRight,
        contentDescription = name
    )
}
