/*
 * Lays out the four input fields of the add-purchase dialog in a column with 10 dp between them.
 * Each field shows the current value of one caller-owned MutableState and writes every edit
 * straight back to it, so the Add button reads the latest text when clicked. The class keeps no
 * state of its own. Its constructor takes name before quantity, while the Add button's constructor
 * takes quantity first, so callers must pass the states in each class's own order.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zennero.app.ui.components.Text

internal class AddPurchaseItemFields(
    private val newPoName: MutableState<String>,
    private val newPoQty: MutableState<String>,
    private val newPoUnit: MutableState<String>,
    private val newPoNotes: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(
                value = newPoName.value,
                onValueChange = { s -> newPoName.value = s },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("Item Name")
                },
            )
            val quantity = newPoQty.value
            val numberKeyboard = KeyboardType.Number
            val quantityModifier = Modifier.fillMaxWidth()
            // The number keyboard only changes the on-screen keys, so the field can still hold any
            // text. That is why the Add button parses the quantity and falls back when parsing
            // fails.
            OutlinedTextField(
                value = quantity,
                onValueChange = { s -> newPoQty.value = s },
                modifier = quantityModifier,
                label = {
                    Text("Quantity Needed")
                },
                keyboardOptions = KeyboardOptions(keyboardType = numberKeyboard),
            )
            val unit = newPoUnit.value
            val unitModifier = Modifier.fillMaxWidth()
            // A blank unit stays blank in this field and is replaced with "pcs" only when the item
            // is added.
            OutlinedTextField(
                value = unit,
                onValueChange = { s -> newPoUnit.value = s },
                modifier = unitModifier,
                label = {
                    Text("Unit (e.g. pcs, rolls, m)")
                },
            )
            val notes = newPoNotes.value
            val notesModifier = Modifier.fillMaxWidth()
            OutlinedTextField(
                value = notes,
                onValueChange = { s -> newPoNotes.value = s },
                modifier = notesModifier,
                label = {
                    Text("Notes / Vendor")
                },
            )
        }
    }
}
