/*
 * Shows restaurant tables as tappable tiles in a grid inside an alert dialog and hands the tapped
 * table back to the caller. The dialog keeps no state of its own: the list, the current selection
 * and the language all come in as parameters, and every label goes through Localization.get with
 * that language.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.primaryMaroon

/**
 * Table picker, for choosing the bill's table and for the target of a transfer: a grid of the
 * given tables (the one with selectedTableId outlined). Tapping a table calls onTableSelect; the
 * caller closes the dialog.
 */
@Composable
fun TableSelectionDialog(
    tables: List<RestaurantTable>,
    selectedTableId: String?,
    onTableSelect: (RestaurantTable) -> Unit,
    onDismiss: () -> Unit,
    language: String
) {
    // Only the confirm slot is filled, so Cancel is the single button, and both it and a tap
    // outside the dialog call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(Localization.get("Select Table", language), fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            if (tables.isEmpty()) {
                // With no tables, this grey message takes the grid's place, so the dialog never
                // opens with a blank body.
                Text(Localization.get("No tables available", language), color = Color.Gray, fontSize = 13.sp)
            } else {
                // Adaptive(72.dp) fits as many columns as the width allows, each at least 72 dp
                // wide. For example, 250 dp gives three columns, because (250 + 8) / (72 + 8)
                // rounds down to 3. The 360 dp height cap makes longer lists scroll inside the
                // dialog.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(72.dp),
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Table ids serve as item keys, so they must be unique, because the lazy grid
                    // rejects duplicate keys.
                    items(tables.size, key = { tables[it].id }) { index ->
                        val table = tables[index]
                        // The outline comes from comparing ids, so a null selectedTableId outlines
                        // no tile.
                        CompactTableTile(
                            table = table,
                            isSelected = table.id == selectedTableId,
                            currentLanguage = language,
                            onClick = { onTableSelect(table) }
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(Localization.get("Cancel", language)) }
        }
    )
}
