/*
 * Draws the multi-line notice input, bound to the same noticeText state that the Send button
 * reads, with a maroon border when focused. Input is cut rather than rejected, so a 520-character
 * paste keeps only its first 500 characters.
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

internal class OwnerNoticeField(
    private val noticeText: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = PrimaryMaroon
        )
        OutlinedTextField(
            value = noticeText.value,
            onValueChange = {
                // Notice text is limited to 500 characters
                noticeText.value = it.take(500)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notice") },
            maxLines = 6,
            minLines = 3,
            colors = colors
        )
    }
}
