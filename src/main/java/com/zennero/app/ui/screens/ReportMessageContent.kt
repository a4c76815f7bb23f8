/*
 * Shows one bold status message in a column. It is coloured by how the text begins: red when it
 * starts with "❌" and green otherwise.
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

private class ReportMessageContent(
    private val msg: String
) {
    @Composable
    fun ColumnScope.Content() {
        // Only the prefix is checked, so a "❌" appearing later in the text still renders green.
        Text(
            msg,
            Modifier.padding(12.dp),
            color = Color(if (msg.startsWith("❌")) 0xFFB91C1C else 0xFF15803D),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
