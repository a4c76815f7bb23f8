/*
 * Draws the snapshot-address option caption inside a row, in Blue when isUrl is true and grey
 * otherwise, like the other option labels.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SnapshotUrlLabel(isUrl: Boolean) {
    Text("Other: snapshot address", color = if (isUrl) Blue else Color.Gray, fontSize = 12.sp)
            }
