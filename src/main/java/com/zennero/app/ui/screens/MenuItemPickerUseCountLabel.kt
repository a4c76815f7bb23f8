/*
 * Shows a label with the number of chosen items; it reads the snapshot list's size, so the label
 * recomposes when items are added or removed.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zennero.app.ui.components.Text

@Composable
private fun RowScope.MenuItemPickerUseCountLabel(chosen: SnapshotStateList<String>) {
    Text("Use ${chosen.size} item(s)")
}
