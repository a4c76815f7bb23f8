/*
 * Renders the bold 12sp toggle label for the quick-note list: "Done" while the shared manage flag
 * is true, "Edit list" otherwise, so it recomposes whenever that flag changes.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Extracted lambda from OrderItemRow (RightBillingPanel.kt). */
internal class OrderItemRowEditListLabel(
    private val manage: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (manage.value) "Done" else "Edit list", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
