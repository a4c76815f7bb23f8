package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

// Label of the add-printer button; shows "Added" once the printer is already added.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun androidx.compose.foundation.layout.RowScope.AddPrinterRowLabel(alreadyAdded: Boolean) {
// The label depends only on alreadyAdded; both texts use 11 sp.
Text(if (alreadyAdded) "Added" else "Add Printer", fontSize = 11.sp)
}
