/*
 * Renders a red badge showing the notification count in bold white text, or nothing when there is
 * no count.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Badge slot of the notification BadgedBox; shown only when there is something to count.
@Composable
internal fun BoxScope.BadgeContent(notificationCount: Int) {
    // Zero and negative counts both fail this test, so no Badge is drawn and the slot stays empty.
    if (notificationCount > 0) {
        Badge(
            containerColor = Color(0xFFEF4444),
            contentColor = Color.White
        ) {
            Text(
                text = notificationCount.toString(),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
