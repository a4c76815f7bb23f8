/*
 * Shows a full-width outlined text field for the notice, bound to a caller-owned MutableState, so
 * every accepted edit is written straight back into the caller's state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zennero.app.ui.theme.PrimaryMaroon

@Composable
private fun SettingsNoticeField(noticeText: MutableState<String>) {
    // Because take(500) cuts the text, a 520-character paste keeps only its first 500 characters.
    // The box shows at least 3 and at most 6 lines.
    OutlinedTextField(
        value = noticeText.value,
        // Notice text is capped at 500 characters
        onValueChange = { noticeText.value = it.take(500) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Notice") },
        maxLines = 6, minLines = 3,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
    )
}
