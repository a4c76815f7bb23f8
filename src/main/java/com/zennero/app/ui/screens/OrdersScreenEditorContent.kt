/*
 * Shows a hint naming the bill id, a single-line field bound to the caller's reprintCode state,
 * and the caller's reprintError message when one is set. Both states belong to the caller, so
 * anything that reads them sees each keystroke at once.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text

@Composable
internal fun OrdersScreenEditorContent(
    record: OrderRecord,
    reprintCode: MutableState<String>,
    reprintError: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Enter the last 3 digits of the bill number (${record.id}).",
            fontSize = 12.sp,
            color = Color.Gray
        )
        // Each edit keeps only digit characters and then at most the first three, so pasting
        // "A1-2345" stores "123"; any earlier error is cleared so a stale message disappears as
        // soon as the user types again.
        OutlinedTextField(
            value = reprintCode.value,
            onValueChange = { incoming ->
                reprintCode.value = incoming.filter { it.isDigit() }.take(3)
                reprintError.value = null
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Bill verification code") }
        )
        // The message appears only while the caller holds a non-null error, and every edit above
        // resets it to null.
        reprintError.value?.let {
            Text(it, fontSize = 12.sp, color = Color(0xFFDC2626), fontWeight = FontWeight.Bold)
        }
    }
}
