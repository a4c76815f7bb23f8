/*
 * Draws one customer entry in a lazy list: an avatar, the name, the phone, an optional address
 * line, and edit and delete buttons. The class holds the customer plus two mutable flags passed in
 * by the caller. The buttons only change those flags, so whatever the caller shows for editing or
 * delete confirmation reacts to them. Invoking the instance with the item scope draws the row.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Customer
import com.zennero.app.ui.theme.Scarlet
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.ui.theme.TextSecondary

private class CustomerDetailRowContent(
    private val customer: Customer,
    private val editing: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(customer, sizeDp = 52)
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives the text column all the width left after the avatar, spacer and
                // both buttons, so a long name is ellipsized instead of pushing the buttons off
                // the row.
                Column(Modifier.weight(1f)) {
                    // A blank or whitespace-only name falls back to "No name".
                    Text(
                        customer.name.ifBlank { "No name" },
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(customer.phone, color = TextSecondary, fontSize = 13.sp)
                    // The address line is left out entirely when blank, which makes the row
                    // shorter.
                    if (customer.address.isNotBlank()) Text("🏠 ${customer.address}", color = TextSecondary, fontSize = 12.sp)
                }
                // Toggles rather than sets, so a second tap turns editing off again.
                IconButton(onClick = { editing.value = !editing.value }) {
                    Icon(Icons.Filled.Edit, contentDescription = "Edit", tint = TextPrimary)
                }
                // Only ever sets the flag to true; nothing here sets it back to false.
                IconButton(onClick = { confirmDelete.value = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = Scarlet)
                }
            }
        }
    }
}
