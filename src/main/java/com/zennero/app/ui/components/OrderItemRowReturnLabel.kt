/*
 * Shows the bold return label, with text looked up through Localization for currentLanguage and
 * coloured with the caller's returnRed; the RowScope receiver lets it serve as button content.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.zennero.app.model.Localization

/** Extracted lambda from OrderItemRow (RightBillingPanel.kt). */
internal class OrderItemRowReturnLabel(
    private val currentLanguage: String,
    private val returnRed: Color,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            Localization.get("Return", currentLanguage),
            color = returnRed,
            fontWeight = FontWeight.Bold
        )
    }
}
