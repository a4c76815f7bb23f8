/*
 * Shows a bold "Complete · " label followed by the given mode text, padded slightly, as a Row
 * child.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The mode text is fixed when the instance is built, so a different mode needs a new instance.
 */
private class PaymentEntryCompleteText(private val modeText: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            "Complete · ${modeText}",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
