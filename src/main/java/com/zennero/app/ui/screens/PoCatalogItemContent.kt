/*
 * Draws one purchase-order catalog row: the item name, optional notes, the earlier quantity, three
 * text boxes for Fridge, Box and Kilo counts, an Add/Added toggle, and edit and delete buttons.
 * The class keeps no state of its own; every edit leaves through a callback. onChange gets the
 * item id plus a transform that copies an item with one field changed, so the caller decides which
 * stored item the change applies to. The toggle's color, label and click branch all read the
 * `added` constructor flag, while clicks write `added` on the item.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * All inputs are read-only; the row changes only after the caller applies a callback and supplies
 * a new item and `added` value.
 */
internal class PoCatalogItemContent(
    private val onEdit: (PurchaseItem) -> Unit,
    private val item: PurchaseItem,
    private val onDelete: (PurchaseItem) -> Unit,
    private val onChange: (id: String, transform: (PurchaseItem) -> PurchaseItem) -> Unit,
    private val added: Boolean,
    private val onNote: (String) -> Unit
) {
    /**
     * Declared as an extension on ColumnScope so it can only be called inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column whatever width the boxes and buttons leave, so a
            // long name wraps to at most two lines instead of pushing the controls off the row.
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 2)
                if (item.notes.isNotBlank()) {
                    Text(
                        item.notes,
                        color = Color.Gray,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }

                // Show the previous quantity until a new count has been typed in
                if (item.fridge.isBlank() && item.box.isBlank() && item.kilo.isBlank() &&
                    item.quantity.isNotBlank()
                ) {
                    // For quantity "5" and unit "kg" this reads "Before: 5 kg"; it disappears as
                    // soon as any of the three count fields is non-blank.
                    Text(
                        "Before: ${item.quantity} ${item.unit}",
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keyed on onChange and item so the lambda is rebuilt when either changes; the
                // transform copies whichever item the caller passes to it, so only the fridge
                // field is replaced.
                val fridgeCallback = remember(onChange, item) {
                    { v: String -> onChange(item.id) { it.copy(fridge = v) } }
                }
                PoQtyBox("Fridge", item.fridge, fridgeCallback)
                val boxCallback = remember(onChange, item) {
                    { v: String -> onChange(item.id) { it.copy(box = v) } }
                }
                PoQtyBox("Box", item.box, boxCallback)
                val kiloCallback = remember(onChange, item) {
                    { v: String -> onChange(item.id) { it.copy(kilo = v) } }
                }
                PoQtyBox("Kilo", item.kilo, kiloCallback)

                // The added state uses a fixed color literal; otherwise it uses the theme's
                // PrimaryMaroon.
                val addButtonColor = if (added) Color(0xFF15803D) else PrimaryMaroon
                Button(
                    onClick =
                        remember(added, onChange, item, onNote) {
                            {
                                // Removing the mark needs no check; it only clears `added` and
                                // leaves the typed counts as they are.
                                if (added) {
                                    onChange(item.id) { it.copy(isSelected = false) }
                                } else {
                                    // Marking as added needs at least one count. For example,
                                    // Fridge "" with Box "2" passes. If all three are blank, only
                                    // the note is sent and the item is left unchanged.
                                    if (item.fridge.isBlank() && item.box.isBlank() &&
                                        item.kilo.isBlank()
                                    ) {
                                        onNote("⚠️ Type the Fridge, Box or Kilo for '${item.name}' first.")
                                    } else {
                                        onChange(item.id) { it.copy(isSelected = true) }
                                    }
                                }
                            }
                        },
                    modifier = Modifier
                        .height(34.dp)
                        .padding(top = 0.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = addButtonColor),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                ) {
                    // Icon and label switch on the same `added` flag as the color and click
                    // handler, so the button looks and acts the same way.
                    if (added) {
                        Icon(Icons.Default.Check, null, modifier = Modifier.size(13.dp))
                        Spacer(Modifier.width(3.dp))
                        Text("Added", fontSize = 11.sp)
                    } else {
                        Icon(Icons.Default.Add, null, modifier = Modifier.size(13.dp))
                        Spacer(Modifier.width(3.dp))
                        Text("Add", fontSize = 11.sp)
                    }
                }
            }

            // Hands over the whole item rather than its id, so the caller gets the values this row
            // last showed.
            IconButton(
                onClick = remember(onEdit, item) { { onEdit(item) } }
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }

            // Deletion is left entirely to the caller; this row shows no confirmation before
            // calling onDelete.
            IconButton(
                onClick = remember(onDelete, item) { { onDelete(item) } }
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
    }
}
