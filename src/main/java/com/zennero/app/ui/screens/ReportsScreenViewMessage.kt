/*
 * Shows a status message as bold 13sp padded text in a column, colored red when it starts with the
 * ❌ mark and green otherwise.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text

@Composable
internal fun ColumnScope.ReportsScreenViewMessage(msg: String) {
    Text(
        text = msg,
        modifier = Modifier.padding(12.dp),
        color = if (msg.startsWith("❌")) Color(0xFFB91C1C) else Color(0xFF15803D),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
