/*
 * Draws a search field and an Add Item button inside a caller's flow row. Both controls only write
 * into MutableState objects passed in at construction: typing replaces the searchQuery text, and a
 * click sets isAddItemDialogOpen to true. Reading these states, and clearing the dialog flag, are
 * done by whoever holds them.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon

internal class InventorySearchAndAddRow(
    private val searchQuery: MutableState<String>,
    private val isAddItemDialogOpen: MutableState<Boolean>
) {
    /**
     * Emits the text field first and the button second, so they keep that order within the calling
     * row.
     */
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope
    ) {
        // The field is controlled: it shows searchQuery.value, and each edit writes the whole new
        // text back, so the state holds the only copy of the text. The width is capped at 380dp
        // and the height is at least 56dp.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier
                .widthIn(max = 380.dp)
                .heightIn(min = 56.dp),
            textStyle = TextStyle(fontSize = 13.sp),
            placeholder = { Text("Search items...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = cardSurface,
                unfocusedContainerColor = cardSurface,
                focusedBorderColor = primaryMaroon,
                unfocusedBorderColor = borderLight
            )
        )
        // The click only ever sets the flag to true. If it is already true, another click changes
        // nothing.
        Button(
            onClick = { isAddItemDialogOpen.value = true },
            modifier = Modifier.height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryMaroon
            ),
            content = { Text("Add Item") }
        )
    }
}
