/*
 * Captions the test button from the saved config it was built with: Telegram wording when its mail
 * settings report Telegram ready, e-mail wording otherwise.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.zennero.app.data.CameraConfig

/** Wie der Versuchs-Knopf heisst, haengt am Ziel, nicht am Knopf. */
private class TestButtonLabel(
    private val saved: CameraConfig,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (saved.mail.telegramReady) "Send a test to Telegram" else "Send a test e-mail",
            fontWeight = FontWeight.Bold,
        )
    }
}
