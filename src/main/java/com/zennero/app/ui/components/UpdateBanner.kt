/*
 * Shows a banner for an available app update from the POS UI state and renders nothing when there
 * is no update or when an optional one has been dismissed. All text is picked by the state's
 * current language, falling back to English. Without progress, the buttons call the view model's
 * dismissUpdate and installAvailableUpdate. Once updateProgress is set, a percentage label and a
 * bar take the buttons' place. A required update gets its own colors, a required note and no Later
 * button.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
fun UpdateBanner(state: PosUiState, viewModel: PosViewModel) {
    // A null availableUpdate ends composition here, so nothing takes up space.
    val update = state.availableUpdate ?: return
    // Dismissal hides only optional updates, so a required update stays on screen even after
    // updateDismissed is set.
    if (state.updateDismissed && !update.required) return

    val language = state.currentLanguage
    // Only the exact strings "Bengali" and "Arabic" select a translation, and any other value,
    // null included, gets English.
    val message = when (language) {
        "Bengali" -> "নতুন ভার্সন ${update.version} এসেছে"
        "Arabic" -> "إصدار جديد ${update.version} متاح"
        else -> "New version ${update.version} is available"
    }
    val actionLabel = when (language) {
        "Bengali" -> "আপডেট করুন"
        "Arabic" -> "تحديث"
        else -> "Update"
    }
    val laterLabel = when (language) {
        "Bengali" -> "পরে"
        "Arabic" -> "لاحقاً"
        else -> "Later"
    }
    val requiredText = when (language) {
        "Bengali" -> "এই আপডেটটি জরুরি।"
        "Arabic" -> "هذا التحديث ضروري."
        else -> "This update is required."
    }
    val progress = state.updateProgress
    // Blank parts are dropped before joining, so a required update with empty notes gives just the
    // required sentence, while an optional one with blank notes gives an empty subtitle.
    val subtitle = listOf(if (update.required) requiredText else "", update.notes)
        .filter { it.isNotBlank() }
        .joinToString(" ")

    // The background color and the icon and button tints below all switch on update.required.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (update.required) Color(0xFFFEE2E2) else Color(0xFFE0F2FE))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (update.required) Color(0xFFB91C1C) else Color(0xFF0369A1)
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 lets the text column take the width left over, which keeps the percent
            // label or buttons at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = message,
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // Skipped when the subtitle came out empty, so no blank second line is drawn.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // A non-null progress replaces both buttons, so no second install or dismissal can be
            // started from the banner while it is set.
            if (progress != null) {
                Text(
                    text = "$progress%",
                    color = Color(0xFF0369A1),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                // Later appears only for optional updates, which matches the dismissal check at
                // the top.
                if (!update.required) {
                    TextButton(onClick = { viewModel.dismissUpdate() }) {
                        Text(text = laterLabel, fontSize = 12.sp)
                    }
                }
                Button(
                    onClick = { viewModel.installAvailableUpdate() },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (update.required) Color(0xFFB91C1C) else Color(0xFF0284C7)
                    )
                ) {
                    Text(text = actionLabel, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Progress is read as a percentage, so 45 fills the bar to 45 / 100 = 0.45 of its width.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
