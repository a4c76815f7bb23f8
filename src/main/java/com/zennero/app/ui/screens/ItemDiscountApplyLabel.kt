/*
 * Builds the apply button's label from the typed percent text and the number of picked items.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

private class ItemDiscountApplyLabel(
    private val picked: SnapshotStateList<String>,
    private val percentTextDelegate: MutableState<String>
) {
    @Composable
    fun RowScope.invoke() {
        // Empty or non-numeric text parses to 0.0, which falls back to the plain "Apply discount".
        // For example, "15" with 3 picked ids names 3 item(s).
        val pct = percentTextDelegate.value.toDoubleOrNull() ?: 0.0
        Text(
            if (pct > 0 && picked.isNotEmpty()) "Apply ${pctText(pct)}% to ${picked.size} item(s)" else "Apply discount",
            modifier = Modifier.padding(vertical = 6.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}

/** The apply button's label. */
@Composable
internal fun RowScope.ApplyButtonLabel(picked: SnapshotStateList<String>, percentText: MutableState<String>) =
    with(ItemDiscountApplyLabel(picked, percentText)) { invoke() }
