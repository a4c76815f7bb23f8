/*
 * Draws a 16dp kitchen-note icon for one order item, tinted to show whether that item already
 * carries a note.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.model.OrderItem
import com.zennero.app.ui.theme.primaryMaroon

/** Extracted lambda from OrderItemRow (RightBillingPanel.kt). */
internal class OrderItemRowNoteIcon(
    private val orderItem: OrderItem,
) {
    @Composable
    operator fun invoke() {
        // Tint is primaryMaroon when notes has any non-whitespace character and gray otherwise, so
        // an item whose notes are empty or only spaces looks note-free.
        Icon(
            Icons.Default.EditNote,
            contentDescription = "Add Kitchen Note",
            modifier = Modifier.size(16.dp),
            tint = if (orderItem.notes.isNotBlank()) primaryMaroon else Color.Gray,
        )
    }
}
