/*
 * Lets the cashier pick, create or manage the customer on the current bill. Search text, the
 * new-customer fields and the selected id live in remembered state, and each recomposition derives
 * the filtered, sorted list from them. Tapping a row goes through CustomerDialogItem and the
 * shared openId state, which drives both the highlight and the confirm button. A manage flag swaps
 * the whole dialog for a full-screen CustomersPanel until that panel closes. DuePill is a small
 * badge helper for the amount a customer still owes.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zennero.app.data.Customer
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

/** Red pill with what the customer still owes, in OMR with three decimals. */
@Composable
internal fun DuePill(balance: Double) {
    // Locale.ENGLISH keeps Western digits and a '.' separator on any device, so a balance of 1.5
    // shows as "Due OMR 1.500".
    Text(
        "Due OMR ${String.format(Locale.ENGLISH, "%.3f", balance)}",
        color = DueRed,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(DueRed.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/**
 * Picks the customer for the bill: a search over name and phone, the customer list (one
 * CustomerDialogItem row each, the picked one highlighted) and a quick form for a new customer.
 * "Use for bill" hands the picked customer to onAddCustomer; a new customer is added through the
 * view model, which attaches it to the bill, and the dialog closes.
 */
@Composable
fun CustomerDialog(
    viewModel: PosViewModel,
    customersList: List<Customer>,
    ordersList: List<OrderRecord>,
    linkedCustomerId: String?,
    onAddCustomer: (Customer) -> Unit,
    onDismiss: () -> Unit
) {
    // These three fields survive recomposition but start empty again each time the dialog enters
    // composition.
    var query by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }
    // Starts on the customer already on the bill, if any.
    val openId = remember { mutableStateOf(linkedCustomerId) }
    // A blank query shows everyone. Names match case-insensitively, while phones are a plain
    // substring match, so "ah" finds "Ahmed" and "9123" finds "99123456". The sort uses the
    // lower-cased name, or the phone when the name is blank.
    val visible = customersList
        .filter { query.isBlank() || it.name.contains(query, true) || it.phone.contains(query) }
        .sortedBy { it.name.ifBlank { it.phone }.lowercase() }
    // The lookup runs on the full list, not the filtered one, so a customer hidden by the current
    // search stays picked and usable. An id with no matching customer gives null, which disables
    // "Use for bill".
    val picked = customersList.firstOrNull { it.id == openId.value }
    // The row renderer is built from the same filtered list the LazyColumn indexes below, so an
    // item index always refers to the customer drawn in that slot.
    val row = CustomerDialogItem(visible, openId)
    // "Customers & accounts" opens the full customers panel (ledger, payments, dues, statement)
    // over the screen; closing it comes back here.
    val manage = remember { mutableStateOf(false) }
    // While the flag is set, the panel replaces the dialog. The remembered search and selection
    // above stay in composition, so they are unchanged on return.
    if (manage.value) {
        Dialog(onDismissRequest = { manage.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                CustomersPanel(viewModel, customersList, ordersList, openId.value,
                    onCustomerPicked = onAddCustomer, onClose = { manage.value = false })
            }
        }
        // Returning here keeps the AlertDialog out of composition while the panel is showing, so
        // only one dialog is on screen.
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        // Sized by the dialog itself: with the platform's width on a phone-sized screen its
        // window was measured again on every frame and the screen never settled.
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Customer", fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Search name or phone") },
                    leadingIcon = { Icon(Icons.Default.Search, null) }
                )
                // Shown both when the store has no customers and when the search matches none.
                if (visible.isEmpty()) {
                    Text("No customers found.", color = androidx.compose.ui.graphics.Color.Gray, fontSize = 13.sp)
                } else {
                    // Capping the height at 260dp makes long lists scroll inside the dialog
                    // instead of pushing the form and buttons off screen.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Customer ids must be unique, because LazyColumn rejects duplicate keys.
                        items(visible.size, key = { visible[it].id }) { index -> row(this, index) }
                    }
                }
                Text("New customer", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Name") }
                    )
                    OutlinedTextField(
                        value = newPhone,
                        onValueChange = { newPhone = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Phone") }
                    )
                }
                // Either field alone is enough to enable the button, so a name-only or phone-only
                // customer can be added. Both are trimmed before saving, and the dialog closes
                // straight after the call.
                TextButton(
                    onClick = {
                        viewModel.addCustomer(newName.trim(), newPhone.trim())
                        onDismiss()
                    },
                    enabled = newName.isNotBlank() || newPhone.isNotBlank()
                ) { Text("Add & use for bill", fontWeight = FontWeight.Bold) }
                // Setting the flag makes the next recomposition take the early return above and
                // show the full panel.
                TextButton(onClick = { manage.value = true }) { Text("Customers & accounts", fontWeight = FontWeight.Bold) }
            }
        },
        confirmButton = {
            Button(
                onClick = { picked?.let(onAddCustomer) },
                enabled = picked != null,
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) { Text("Use for bill") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
