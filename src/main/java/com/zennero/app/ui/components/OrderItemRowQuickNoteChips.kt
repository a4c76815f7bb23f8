/*
 * Lays out the saved quick notes as clickable chips inside a flow row, with behaviour switched by
 * the shared manage flag. Outside manage mode, a tap appends the chip's text to currentNote. In
 * manage mode, a tap loads the chip into editingIndex and editText, and a delete mark reports a
 * shortened list through onQuickNotesChange. All state sits in MutableState holders passed in by
 * the caller, so writes here recompose wherever those holders are read.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.primaryMaroon

/** Extracted lambda from OrderItemRow (RightBillingPanel.kt). */
internal class OrderItemRowQuickNoteChips(
    private val quickNotes: List<String>,
    private val manage: MutableState<Boolean>,
    private val editingIndex: MutableState<Int>,
    private val editText: MutableState<String>,
    private val currentNote: MutableState<String>,
    private val onQuickNotesChange: ((List<String>) -> Unit)?,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        quickNotes.forEachIndexed { index, note ->
            val isEditing = manage.value && index == editingIndex.value
            val chipBg = if (isEditing) primaryMaroon.copy(alpha = 0.25f) else primaryMaroon.copy(alpha = 0.10f)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(chipBg)
                    .clickable {
                        // In manage mode the tap selects the chip for editing and copies its text
                        // into editText, leaving currentNote untouched.
                        if (manage.value) {
                            editingIndex.value = index
                            editText.value = note
                        } else {
                            // Example: an empty note plus "No onion" gives "No onion"; then "Extra
                            // spicy" gives "No onion, Extra spicy"; tapping "No onion" again
                            // leaves it unchanged. The check is a substring match, so a chip whose
                            // text already appears inside the note is never added.
                            currentNote.value = if (currentNote.value.isBlank()) note else if (currentNote.value.contains(note)) currentNote.value else "${currentNote.value}, $note"
                        }
                    }
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(note, color = primaryMaroon, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The delete mark appears only in manage mode and only when a change callback was
                // supplied.
                if (manage.value && onQuickNotesChange != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "✕",
                        modifier = Modifier
                            .clickable {
                                // Removes by position, not by value, so among duplicate strings
                                // only the tapped chip is dropped.
                                val newList = quickNotes.filterIndexed { i, _ -> i != index }
                                onQuickNotesChange(newList)
                                // Clears the edit selection, since indices after the removed chip
                                // shift down by one.
                                editingIndex.value = -1
                            }
                            .padding(horizontal = 2.dp),
                        color = Color(0xFFB91C1C),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        // With no saved notes, no chips are drawn and this hint is shown instead.
        if (quickNotes.isEmpty()) {
            Text("No quick notes yet. Type one below and tap Save to list.", fontSize = 12.sp, color = Color.Gray)
        }
    }
}
