/*
 * Builds the label of the select-all button as a composable on RowScope, called through the invoke
 * operator; the label depends on the allSelected flag and on the shared purchase item list.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text

/** Body of the select-all outlined button for the purchase items in the Settings screen. */
internal class SelectAllButtonContent(private val allSelected: Boolean, private val purchaseItems: MutableState<List<PurchaseItem>>) {
    @Composable
    operator fun RowScope.invoke() {
        // If allSelected is false and three of five items are selected, the label reads Select All
        // (3/5); reading purchaseItems.value here makes the label recompose when the list changes.
        val label = if (allSelected) "Deselect All" else "Select All (${purchaseItems.value.count { it.isSelected }}/${purchaseItems.value.size})"
        Text(text = label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
