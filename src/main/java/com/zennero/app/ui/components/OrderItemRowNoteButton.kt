/*
 * Renders the confirm button of an item note dialog, reading and writing dialog state that its
 * caller owns. On click it passes the note text held in the shared state to the update callback
 * and then closes the dialog.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.theme.PrimaryMaroon

/** Confirm button of the item note dialog in [OrderItemRow]. */
internal class OrderItemRowNoteButton(
    private val onUpdateNotes: (String) -> Unit,
    private val currentNote: MutableState<String>,
    private val isNoteDialogOpen: MutableState<Boolean>,
) : @Composable () -> Unit {

    /**
     * The note is read from the state when the button is clicked, so the callback gets the latest
     * typed text.
     */
    private fun onNoteConfirmed(
        onUpdateNotes: (String) -> Unit,
        currentNote: MutableState<String>,
        isNoteDialogOpen: MutableState<Boolean>,
    ) {
                                        onUpdateNotes(currentNote.value)
                                        // Clearing this flag closes the dialog only after the
                                        // callback has run; the note text is not reset.
                                        isNoteDialogOpen.value = false
    }

    @Composable
    override fun invoke() {
                        Button(
                            onClick = remember(onUpdateNotes) {
                                { onNoteConfirmed(onUpdateNotes, currentNote, isNoteDialogOpen) }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
                        ) { Text("SAVE", fontSize = 14.sp, fontWeight = FontWeight.Black) }
    }
}
