package com.zennero.app.ui.components

import androidx.compose.ui.graphics.Color
import com.zennero.app.ui.theme.StatusOccupiedRed

// Fill of the delete-data confirm button.
internal val Danger = StatusOccupiedRed

/**
 * Colours for money: green marks paid or received amounts and the import message, red marks
 * amounts owed and the delete action.
 */
internal val Green = Color(0xFF16A34A)
internal val Red = Color(0xFFDC2626)
internal val PaidGreen = Green
internal val DueRed = Red
