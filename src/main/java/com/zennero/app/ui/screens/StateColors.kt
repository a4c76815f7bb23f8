package com.zennero.app.ui.screens

import androidx.compose.ui.graphics.Color
import com.zennero.app.ui.theme.StatusAvailableDark
import com.zennero.app.ui.theme.StatusOccupiedRed

// Price text on the item-discount cards; delete icon on the branch cards.
internal val GreenDark: Color get() = StatusAvailableDark
internal val elegantErrorColor = StatusOccupiedRed
