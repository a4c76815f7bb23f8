/*
 * Shows the shop's customers as a searchable list with a detail pane, and keeps each customer's
 * ledger of dues and payments alongside the orders tied to them. CustomersPanel holds the search
 * text, the selected customer id and the state of the import and add form, and passes the selected
 * customer to CustomerDetail. CustomerDetail works out order totals through ordersOf and amountOf,
 * and sends every change (edit, delete, dues, payments, entry fixes) to PosViewModel. The new
 * customer list then comes back through the customers parameter and the screen recomposes. Money
 * is shown with three decimals through omr3, and balances below 0.0005 count as zero throughout.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.BulkImport
import com.zennero.app.data.Customer
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.CustomerImport
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Phone match key from the last eight digits only, so formatting and country prefixes don't stop a
 * match: "+12 3456 7890" keeps digits "1234567890" and becomes "34567890", the same key as a
 * locally typed "34567890".
 */
private fun key8(p: String) = p.filter(Char::isDigit).takeLast(8)

/**
 * Reads the order total from its display text by keeping only digits and dots, so "OMR 1.250"
 * gives "1.250" and then 1.25. Text that still won't parse counts as 0.0, so one bad total never
 * breaks a sum.
 */
private fun amountOf(o: OrderRecord) =
    o.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0

/**
 * Locale.ENGLISH fixes the decimal separator as a dot whatever the device locale is. Rounding to
 * three places is also why 0.0005 is used as the zero threshold elsewhere: anything smaller would
 * print as "OMR 0.000".
 */
internal fun omr3(v: Double) = "OMR ${"%.3f".format(Locale.ENGLISH, v)}"

/** Orders that belong to a customer: matched by phone, or linked directly by id. */
private fun ordersOf(c: Customer, all: List<OrderRecord>): List<OrderRecord> {
    // An empty key (a phone with no digits) must not match, or every order whose phone also has no
    // digits would be attached to this customer.
    val s = key8(c.phone)
    // Blank order ids on ledger entries are dropped so that an entry without a linked order can't
    // match orders by an empty id.
    val ids = c.entries.map { it.orderId }.filter { it.isNotBlank() }.toSet()
    // An order counts once even if it matches by both phone and id, because filter keeps each
    // element once. The newest orders come first.
    return all
        .filter { (s.isNotEmpty() && key8(it.customerPhone) == s) || it.id in ids }
        .sortedByDescending { it.createdAt }
}

/**
 * Top-level customers screen: a header, search and import actions, an optional add form, and then
 * the list pane and detail pane. The panes are laid out side by side when wide and one at a time
 * when narrow. compact drops the search row and the list so that only the profile of
 * initialSelectedId shows. onCustomerPicked and onClose are only offered as buttons when they are
 * given.
 */
@Composable
fun CustomersPanel(
    viewModel: PosViewModel,
    customers: List<Customer>,
    orders: List<OrderRecord>,
    initialSelectedId: String? = null,
    compact: Boolean = false,
    onCustomerPicked: ((Customer) -> Unit)? = null,
    onClose: (() -> Unit)? = null
) {
    val narrow = LocalScreenInfo.current.isNarrow
    var query by remember { mutableStateOf("") }
    // remember has no key, so initialSelectedId is read only on first composition; later changes
    // to the argument don't move the selection.
    var selectedId by remember { mutableStateOf(initialSelectedId) }
    var showAddForm by remember { mutableStateOf(false) }
    var importMessage by remember { mutableStateOf("") }
    // Looked up again on every recomposition, so a customer deleted elsewhere turns into null here
    // and the panel falls back to the placeholder or the list.
    val customer = customers.find { it.id == selectedId }
    // The name match ignores case and the phone match is a plain substring match. A blank query
    // keeps everyone.
    val visible = customers
        .filter { query.isBlank() || it.name.contains(query, true) || it.phone.contains(query) }
        // Alphabetical, like an address book — names where we have them, numbers otherwise.
        .sortedBy { it.name.ifBlank { it.phone }.lowercase() }
    // Negative balances are clamped to zero so that one customer's credit never lowers what others
    // owe in this total.
    val totalOutstanding = customers.sumOf { it.balance.coerceAtLeast(0.0) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On a phone the detail takes the whole panel, so it needs a way back.
            if (narrow && customer != null) {
                IconButton(onClick = { selectedId = null }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
            Column(Modifier.weight(1f)) {
                Text(
                    if (compact) "Customer profile" else "Customers & Contacts",
                    fontSize = 20.sp, fontWeight = FontWeight.ExtraBold
                )
                // The saved count is the full customer list, not the filtered one.
                if (!compact) Text(
                    "${customers.size} saved • online and menu-link orders are saved here automatically",
                    color = TextSecondary, fontSize = 12.sp
                )
            }
            // Hidden when the total would print as OMR 0.000.
            if (!compact && totalOutstanding > 0.0005) {
                Column(Modifier.padding(end = 8.dp), horizontalAlignment = Alignment.End) {
                    Text("Total to collect", color = TextSecondary, fontSize = 11.sp)
                    Text(omr3(totalOutstanding), color = Red,
                        fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            if (onClose != null) {
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close") }
            }
        }
        Spacer(Modifier.height(10.dp))
        if (!compact) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(query, { query = it }, modifier = Modifier.weight(1f), singleLine = true,
                label = { Text("Search name or phone") }, leadingIcon = { Icon(Icons.Default.Search, null) })
            // The same button opens and closes the add form.
            Button(onClick = { showAddForm = !showAddForm }, shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)) {
                Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("New customer")
            }
            // The picker reports back asynchronously. A null path means the pick was cancelled and
            // clears any old message. The view model's result is split into added, updated and
            // skipped counts for the message.
            OutlinedButton(onClick = {
                BulkImport.pickCsvAsync { path ->
                    importMessage = if (path == null) "" else {
                        val rows = CustomerImport.read(path)
                        // An empty file is reported without calling the view model, so nothing
                        // changes.
                        if (rows.isEmpty()) "No contacts found in that file."
                        else viewModel.importCustomers(rows).let { (added, updated, skipped) ->
                            "Added $added • Updated $updated • Skipped $skipped"
                        }
                    }
                }
            }, shape = RoundedCornerShape(10.dp)) {
                Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("Import CSV")
            }
            // Any exception from writing the template turns into a null, which shows the failure
            // message instead of crashing the click.
            OutlinedButton(onClick = {
                val template = try {
                    CustomerImport.writeTemplate()
                } catch (e: Exception) {
                    null
                }
                importMessage = template?.let { "Template saved: ${it.name}" }
                    ?: "Could not save the template."
                // Show the saved template in its folder.
                template?.let { runCatching { BulkImport.openFolder(it) } }
            }, shape = RoundedCornerShape(10.dp)) {
                Icon(Icons.Default.FileDownload, null)
                Spacer(Modifier.width(6.dp))
                Text("Template")
            }
        }
        if (importMessage.isNotBlank()) {
            Text(importMessage, color = Green, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        }
        // Saving closes the form right after handing the name and phone to the view model. The new
        // customer then appears through the customers parameter.
        if (showAddForm) Box(Modifier.padding(top = 8.dp)) {
            NewCustomerForm(
                onSave = { name, phone -> viewModel.addCustomer(name, phone, false); showAddForm = false },
                onCancel = { showAddForm = false }
            )
        }
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the panes all the height left under the header, search row and
        // messages.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            // Phone: show one pane at a time. Desktop keeps the two-pane split.
            if (!compact && (!narrow || customer == null)) TouchLazyColumn(
                modifier = if (narrow) Modifier.fillMaxWidth().fillMaxHeight()
                else Modifier.width(340.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // This message also appears when a search matches nobody, since it checks the
                // filtered list.
                if (visible.isEmpty()) item {
                    Text(
                        "No customers yet. Online or menu-link orders with a phone number are saved here " +
                            "automatically — or add one yourself with \"New customer\".",
                        color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(24.dp)
                    )
                }
                // Keying by customer id keeps each card tied to its customer when the sort order
                // changes. Compose lazy lists need these keys to be unique.
                items(visible, key = { it.id }) { c ->
                    val owed = c.balance > 0.0005
                    // Scans all orders for every visible card, using the same matching as the
                    // detail pane so the counts agree.
                    val orderCount = ordersOf(c, orders).size
                    // The selected card is drawn white against the soft surface of the others.
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { selectedId = c.id },
                        colors = CardDefaults.cardColors(
                            containerColor = if (selectedId == c.id) Color.White else SurfaceSoft
                        ),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(c, size = 38)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(c.name.ifBlank { c.phone }, fontWeight = FontWeight.Bold, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis)
                                Text(
                                    if (c.name.isBlank()) "Saved from a menu-link order" else c.phone,
                                    color = TextSecondary, fontSize = 11.sp, maxLines = 1
                                )
                            }
                            when {
                                // What they owe comes first; otherwise how many orders they have.
                                owed -> Text(omr3(c.balance),
                                    color = Red, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                                // A customer with no balance owed and no orders gets no trailing
                                // text at all.
                                orderCount > 0 -> Text(
                                    "$orderCount orders", color = TextSecondary, fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
            // The detail pane takes whatever width the list leaves, which is all of it when the
            // list is hidden.
            if (!narrow || customer != null) {
                if (!narrow && !compact) Spacer(Modifier.width(16.dp))
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    if (customer == null) {
                        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Default.Person, null, modifier = Modifier.size(64.dp), tint = BorderLight)
                            Text("Pick a customer to see their orders.", color = TextSecondary, fontSize = 13.sp)
                        }
                    } else {
                        // The deleted callback clears the selection so the panel returns to the
                        // list or placeholder.
                        CustomerDetail(viewModel, customer, orders, onCustomerPicked) { selectedId = null }
                    }
                }
            }
        }
    }
}

/** Round badge with the customer's initial. */
@Composable
private fun Avatar(customer: Customer, size: Int) {
    // Circle of the given size in dp with a faint tint of the primary colour.
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(PrimaryMaroon.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        // Falls back to the first character of the phone when there is no name. Font size scales
        // with the badge: 38 / 2.4 gives about 15.8sp and 46 / 2.4 gives about 19.2sp.
        Text(
            customer.name.ifBlank { customer.phone }.take(1).uppercase(),
            color = PrimaryMaroon, fontSize = (size / 2.4).sp, fontWeight = FontWeight.ExtraBold
        )
    }
}

/**
 * Profile of one customer: the header with edit and delete, actions, stats, the ledger of dues and
 * payments, and order history. The dialogs sit above the list and are each driven by one state
 * flag. Every change goes to the view model, and new numbers appear only when the updated customer
 * and orders are passed back in.
 */
@Composable
private fun CustomerDetail(
    viewModel: PosViewModel,
    customer: Customer,
    orders: List<OrderRecord>,
    onCustomerPicked: ((Customer) -> Unit)?,
    onDeleted: () -> Unit
) {
    // The same matching as the list cards, newest order first.
    val customerOrders = ordersOf(customer, orders)
    // Only paid orders count towards what the customer has paid.
    val spent = customerOrders.filter { it.isPaid }.sumOf { amountOf(it) }
    // A new formatter on every recomposition, shared by the ledger rows and the order rows below.
    val format = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
    // Editing starts closed.
    var editing by remember(customer.id) { mutableStateOf(false) }
    // Keyed on the stored name and phone as well, so after a save or outside change the field is
    // reset to the new stored value.
    var name by remember(customer.id, customer.name) { mutableStateOf(customer.name) }
    var phone by remember(customer.id, customer.phone) { mutableStateOf(customer.phone) }
    // The note field starts empty rather than showing the stored note; see the save button for how
    // an empty note is handled.
    var note by remember(customer.id) { mutableStateOf("") }
    // All the dialog and editing flags are keyed on the customer id, so switching customers closes
    // any open dialog.
    val paying = remember(customer.id) { mutableStateOf(false) }
    val addingDue = remember(customer.id) { mutableStateOf(false) }
    var receiveOpen by paying
    var addDueOpen by addingDue
    val editEntry = remember(customer.id) { mutableStateOf<CustomerEntry?>(null) }
    var editingEntry by editEntry
    var confirmDelete by remember(customer.id) { mutableStateOf(false) }

    // The payment dialog opens with the full amount owed already filled in, clamped to zero. The
    // dialog's method argument goes to the view model along with the amount and note.
    if (receiveOpen) AmountDialog(
        "Receive payment from ${customer.name.ifBlank { customer.phone }}",
        customer.balance.coerceAtLeast(0.0),
        true,
        "Save payment",
        Green,
        { receiveOpen = false },
        { amount, noteText, method ->
            viewModel.receiveCustomerPayment(customer.id, amount, method, noteText)
            receiveOpen = false
        }
    )
    // Adds an old due to the customer's account.
    if (addDueOpen) AmountDialog(
        "Add old due for ${customer.name.ifBlank { customer.phone }}",
        0.0,
        false,
        "Add to account",
        Red,
        { addDueOpen = false },
        { amount, noteText, _ ->
            viewModel.addCustomerDue(customer.id, amount, noteText)
            addDueOpen = false
        }
    )
    // Holds the entry as it was when tapped. Any kind other than "due" is treated as a payment in
    // the title, the label and the colour.
    editingEntry?.let { entry ->
        AmountDialog(
            if (entry.kind == "due") "Edit due" else "Edit payment",
            entry.amount,
            false,
            "Save",
            PrimaryMaroon,
            { editingEntry = null },
            { amount, noteText, _ ->
                viewModel.editCustomerEntry(customer.id, entry.id, amount, noteText)
                editingEntry = null
            },
            entry.note,
            // Removes the entry altogether.
            { viewModel.deleteCustomerEntry(customer.id, entry.id); editingEntry = null }
        )
    }
    // Deletes through the view model, closes the dialog and then calls onDeleted so the parent
    // drops its selection of the removed id. The warning text changes when a balance is still
    // owed.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("Delete ${customer.name.ifBlank { customer.phone }}?", fontWeight = FontWeight.Bold) },
        text = {
            Text(
                if (customer.balance > 0.0005)
                    "This customer still owes ${omr3(customer.balance)}. Their whole account will be deleted."
                else "The customer and their account history will be deleted."
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    viewModel.deleteCustomer(customer.id)
                    confirmDelete = false
                    onDeleted()
                },
                colors = ButtonDefaults.buttonColors(containerColor = Red)
            ) { Text("Delete") }
        },
        dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancel") } }
    )

    TouchLazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(customer, size = 46)
                Spacer(Modifier.width(12.dp))
                Text(
                    customer.name.ifBlank { customer.phone },
                    fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f)
                )
                // The edit button toggles the form, and its icon turns into a close icon while
                // editing.
                IconButton({ editing = !editing }) {
                    Icon(if (editing) Icons.Default.Close else Icons.Default.Edit, "Edit")
                }
                IconButton({ confirmDelete = true }) {
                    Icon(Icons.Default.Delete, "Delete customer", tint = Red)
                }
            }
        }
        // The edit form is shown as one item in the lazy list so it scrolls with the profile.
        if (editing) item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(SurfaceSoft).padding(10.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(note, { note = it }, label = { Text("Note (optional)") },
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel puts back the stored values so that reopening the form doesn't show
                    // abandoned edits.
                    TextButton({
                        name = customer.name; phone = customer.phone; note = ""; editing = false
                    }) { Text("Cancel") }
                    Spacer(Modifier.width(8.dp))
                    // A blank note sends the stored note, so leaving the field empty keeps the
                    // existing note instead of wiping it. Saving is disabled while the phone is
                    // blank.
                    Button(
                        onClick = {
                            viewModel.updateCustomer(
                                customer.id, name, phone, note.ifBlank { customer.note }
                            )
                            editing = false
                        },
                        enabled = phone.isNotBlank(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
                    ) { Text("Save details") }
                }
            }
        }
        // Start a new order for this customer (or put them on the bill the caller has open).
        item { CustomerDetailAction(onCustomerPicked, customer, viewModel) }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Button({ viewModel.callCustomer(customer) }, shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)) {
                    Icon(Icons.Default.Call, null); Spacer(Modifier.width(6.dp)); Text("Call")
                }
            }
        }
        // Order figures (only orders marked paid add to the total spent), then the credit account.
        item { CustomerDetailOrderStats(customerOrders, customer, spent) }
        item { CustomerDetailCreditStats(customer) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Payments & dues", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f))
                // A balance above the threshold is shown in red. "All settled" shows only if there
                // is some ledger history, and a customer with no entries gets neither label.
                if (customer.balance > 0.0005) Text(
                    "Balance now ${omr3(customer.balance)}",
                    color = Red, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
                else if (customer.entries.isNotEmpty()) Text(
                    "All settled", color = Green, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        // Pay, add due, and the account statement to WhatsApp.
        item { CustomerActionsItem(paying, addingDue, customer, viewModel) }
        item {
            Text("Ledger", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "Tap the pencil on an entry to correct the amount or note. Changes recalculate the balance.",
                color = TextSecondary, fontSize = 11.sp
            )
        }
        if (customer.entries.isEmpty()) item {
            Text("No ledger entries yet.", color = TextSecondary, fontSize = 13.sp)
        }
        // The ledger is listed newest first. The "e_" prefix keeps entry keys apart from the
        // order-history keys in the same lazy list, which are plain order ids.
        val ledger = customer.entries.sortedWith(CustomerEntryByAtDescending())
        items(ledger.size, key = { "e_${ledger[it].id}" }) { i -> CustomerLedgerEntryRow(ledger, orders, editEntry, format)(this, i) }
        item { Text("Order history", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold) }
        if (customerOrders.isEmpty()) item { Text("No orders yet.", color = TextSecondary, fontSize = 13.sp) }
        items(customerOrders, key = { it.id }) { order ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceSoft).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("#${order.id}", fontWeight = FontWeight.Bold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    Text(format.format(Date(order.createdAt)), color = TextSecondary, fontSize = 11.sp)
                }
                // Shows the order's own total text as stored, green when paid and red otherwise.
                Text(order.totalAmount, color = if (order.isPaid) Green else Red,
                    fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}

/**
 * A small tile with a label and a value, used in a row of three equal-width tiles.
 */
@Composable
internal fun Stat(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(SurfaceSoft).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Text(label, color = TextSecondary, fontSize = 11.sp)
        // Kept to one line so long amounts don't wrap and make the tiles in the row uneven.
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/**
 * Amount entry for a payment, a due or an entry fix: the amount starts at [initial] (blank when
 * zero), an optional note, and with [askMethod] the payment method. [onDelete], when given, offers
 * to remove the entry.
 */
@Composable
private fun AmountDialog(
    title: String,
    initial: Double,
    askMethod: Boolean,
    confirm: String,
    color: Color,
    onDismiss: () -> Unit,
    onConfirm: (amount: Double, note: String, method: String) -> Unit,
    note: String = "",
    onDelete: (() -> Unit)? = null
) {
    var amount by remember { mutableStateOf(if (initial > 0.0) "%.3f".format(Locale.ENGLISH, initial) else "") }
    val noteState = remember { mutableStateOf(note) }
    val method = remember { mutableStateOf(if (askMethod) PaymentMode.CASH.label else "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(amount, { amount = it }, label = { Text("Amount (OMR)") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                OutlinedTextField(noteState.value, { noteState.value = it }, label = { Text("Note (optional)") },
                    modifier = Modifier.fillMaxWidth())
                if (askMethod) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(PaymentMode.CASH, PaymentMode.CARD, PaymentMode.ONLINE).forEach { m ->
                        FilterChip(selected = method.value == m.label, onClick = { method.value = m.label },
                            label = { Text(m.label) })
                    }
                }
            }
        },
        confirmButton = {
            AmountDialogConfirmButton(
                { value, noteText, paidBy -> onConfirm(value, noteText.orEmpty(), paidBy.orEmpty()) },
                amount.toDoubleOrNull() ?: 0.0, color, noteState, method, confirm
            )()
        },
        dismissButton = {
            Row {
                if (onDelete != null) TextButton(onDelete) { Text("Delete", color = Red) }
                TextButton(onDismiss) { Text("Cancel") }
            }
        }
    )
}

/** Name and phone of a new customer, saved together. */
@Composable
private fun NewCustomerForm(onSave: (name: String, phone: String) -> Unit, onCancel: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceSoft).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(name, { name = it }, label = { Text("Name") }, modifier = Modifier.weight(1f), singleLine = true)
        OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, modifier = Modifier.weight(1f), singleLine = true)
        TextButton(onCancel) { Text("Cancel") }
        Button(
            onClick = { onSave(name.trim(), phone.trim()) },
            enabled = name.isNotBlank() || phone.isNotBlank(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
        ) { Text("Save customer") }
    }
}
