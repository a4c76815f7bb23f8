/*
 * Shows a small bold label for a table-request card, worded by whether a DeliveryMan is set.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zennero.app.data.DeliveryMan

private class TableRequestCardLabel(private val man: DeliveryMan?) {
    @Composable
    @Suppress("unused")
    operator fun RowScope.invoke() {
        // A null man gives the generic share text; otherwise the text is "Send to " followed by
        // man.name.
        Text(
            text = if (man == null) "Share to delivery" else "Send to ${man.name}",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
