/*
 * Renders the action buttons for the currently selected invoice design inside a flow row. The
 * buttons persist nothing themselves. They write into two state holders owned by the caller.
 * `editing` receives the design to open in an editor: the selected design itself, a copy of it, or
 * a copy of CLASSIC. `confirmDelete` is set to true to ask for deletion. Edit and Delete appear
 * only for designs whose builtIn is false, while the copy and New buttons always appear.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.InvoiceDesign
import com.zennero.app.model.InvoiceDesigns
import com.zennero.app.ui.theme.primaryMaroonDark

/** Edit, copy, create and delete actions for the selected invoice design. */
@OptIn(ExperimentalLayoutApi::class)
internal class DesignActionButtons(
    private val selected: InvoiceDesign,
    private val editing: MutableState<InvoiceDesign?>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        // Built-in designs are read-only, so only user designs can be edited directly
        if (!selected.builtIn) {
            // Edit passes the selected design unchanged, so the editor works on its existing id
            // rather than creating a new design.
            Button(
                onClick = {
                    editing.value = selected
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroonDark),
            ) {
                Text(
                    text = "Edit design",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The copy keeps every setting of the selected design but gets a fresh id and builtIn
        // false, so saving it adds a user design. For example, a design named "Blue" becomes "Blue
        // copy".
        OutlinedButton(
            onClick = {
                editing.value = selected.copy(
                    id = InvoiceDesigns.newId(),
                    name = "${selected.name} copy",
                    builtIn = false,
                )
            },
            shape = RoundedCornerShape(8.dp),
        ) {
            // The label text depends on builtIn, reading "Customize this design" for built-in
            // designs and "Duplicate" otherwise.
            SelectedDesignLabel(selected)(this)
        }
        // A new design starts from CLASSIC's settings rather than from empty values, with a fresh
        // id and builtIn false.
        OutlinedButton(
            onClick = {
                editing.value = InvoiceDesigns.CLASSIC.copy(
                    id = InvoiceDesigns.newId(),
                    name = "My design",
                    builtIn = false,
                )
            },
            shape = RoundedCornerShape(8.dp),
        ) {
            Text(
                text = "New design",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Delete only raises the confirmation flag; removing the design is left to whoever reads
        // confirmDelete.
        if (!selected.builtIn) {
            TextButton(
                onClick = {
                    confirmDelete.value = true
                },
            ) {
                Text(
                    text = "Delete",
                    fontSize = 12.sp,
                )
            }
        }
    }
}
