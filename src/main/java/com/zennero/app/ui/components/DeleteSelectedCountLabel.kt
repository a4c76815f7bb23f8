/*
 * Shows a bold label with the number of selected entries, read from the shared chosen state.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class DeleteSelectedCountLabel(
    private val chosen: MutableState<Set<String>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // With an empty set the label reads "Delete selected (0)".
        Text("Delete selected (${readChosen(chosen).size})", fontWeight = FontWeight.Bold)
    }
}
