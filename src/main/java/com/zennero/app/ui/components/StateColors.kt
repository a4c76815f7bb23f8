package com.zennero.app.ui.components

import com.zennero.app.ui.theme.StatusOccupiedRed

// Fill of the delete-data confirm button.
internal val Danger = StatusOccupiedRed
