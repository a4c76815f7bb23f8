/*
 * Draws the point-of-sale bill and reports every tap upward, so the caller owns the cart, the
 * totals and the order mode. The panel draws again from the new values the caller passes back
 * after each callback. RightBillingPanel lays out a fixed header, a lazy list of cart lines, a
 * scrolling block of totals and payment buttons, and a bottom row of buttons that is never
 * scrolled. Each line's content comes from RightBillingPanelItemContent, built from the cart and
 * the per-item callbacks. OrderItemRow draws one line with its own note, price and return dialogs.
 * The panel does no arithmetic: subtotal, tax, discount and grand total are shown as given. The
 * only state held here is UI state, namely dialog flags, draft text and the clock's time.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textSecondary
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The bill of the active order: table and order mode, the cart lines, the totals and the action
 * buttons. It holds no bill state of its own; every button calls the callback passed in, and a
 * null callback (or a false show flag) hides its button, as does a pay button whose key (cash, card,
 * online, due, nobill) is in hiddenPayButtons. Quantity changes are reported as a change of one
 * unit, not as the new quantity.
 */
@Composable
fun RightBillingPanel(
    selectedTable: RestaurantTable?,
    cart: List<OrderItem>,
    subtotal: Double,
    taxPercentage: Double,
    taxAmount: Double,
    calculatedDiscount: Double,
    grandTotal: Double,
    onUpdateQuantity: (OrderItem, Int) -> Unit,
    onRemoveItem: (OrderItem) -> Unit,
    onSaveKotClick: () -> Unit,
    modifier: Modifier = Modifier,
    onQuickCash: () -> Unit = {},
    onQuickCard: () -> Unit = {},
    onQuickOnline: () -> Unit = {},
    onCashNoBill: (() -> Unit)? = null,
    onOpenDrawer: (() -> Unit)? = null,
    showQuickPayments: Boolean = true,
    currentLanguage: String = "English",
    onDiscountClick: () -> Unit = {},
    onSplitBillClick: () -> Unit = {},
    onHoldBill: () -> Unit = {},
    onOpenPaymentDialog: () -> Unit = {},
    onUpdateItemNotes: (OrderItem, String) -> Unit = { _, _ -> },
    onSelectTableClick: () -> Unit = {},
    onTransferClick: () -> Unit = {},
    sentUnits: (OrderItem) -> Int = { 0 },
    returnableUnits: (OrderItem) -> Int = { 0 },
    canUndoReturn: (OrderItem) -> Boolean = { false },
    onReturnItem: (OrderItem, Int) -> Unit = { _, _ -> },
    activeStaffName: String = "",
    carDeliveryInfo: Boolean = false,
    carNumber: String = "",
    carMobile: String = "",
    onCarDeliveryChange: (Boolean, String, String) -> Unit = { _, _, _ -> },
    showBillClock: Boolean = true,
    showPlaceOrder: Boolean = true,
    showDiscountControls: Boolean = true,
    showSplitBill: Boolean = true,
    showHoldOrder: Boolean = true,
    quickNotes: List<String> = emptyList(),
    onQuickNotesChange: ((List<String>) -> Unit)? = null,
    onDuePayment: (() -> Unit)? = null,
    whatsappBill: Boolean = false,
    onToggleWhatsappBill: (() -> Unit)? = null,
    onQuickPrint: (() -> Unit)? = null,
    onUpdateItemPrice: ((OrderItem, Double, Boolean) -> Unit)? = null,
    hiddenPayButtons: Set<String> = emptySet(),
    heldCount: Int = 0,
    onOpenHeldOrders: () -> Unit = {}
) {
    // Screen info from the composition; only its isVeryNarrow flag is read, to pick the compact
    // summary layout.
    val screen = LocalScreenInfo.current
    // fillMaxHeight gives the column a bounded height, which the weighted children below need in
    // order to split what is left.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(cardSurface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Title, with the clock on the right when there is room for it.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take only the width the clock leaves, so a long
            // translation is ellipsized instead of pushing the clock off.
            Text(
                text = Localization.get("Current Bill & Checkout", currentLanguage),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // With the clock hidden, the title gets the whole row.
            if (showBillClock) BillClock()
        }

        // Table chip (opens the table picker), transfer, and the staff member on the bill.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The chip reads "Table <number>" while a table is selected and "Takeaway" otherwise.
            // A tap always goes to onSelectTableClick, whatever the mode.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(primaryMaroon.copy(alpha = 0.08f))
                    .clickable(onClick = onSelectTableClick)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.TableRestaurant, contentDescription = null, tint = primaryMaroon, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(
                    text = if (selectedTable != null) Localization.get("Table", currentLanguage) + " " + selectedTable.number
                    else Localization.get("Takeaway", currentLanguage),
                    color = primaryMaroon,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            // Transfer needs a table to transfer from, so it is offered only while one is
            // selected.
            if (selectedTable != null) {
                TextButton(onClick = onTransferClick) {
                    Text(Localization.get("Transfer", currentLanguage), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = primaryMaroon)
                }
            }
            // This weighted spacer takes the free width, which pushes the staff name to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // A blank or whitespace-only name hides the label.
            if (activeStaffName.isNotBlank()) {
                Text(activeStaffName, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // Order mode: car delivery is a state of its own; dine-in and takeaway follow the table.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The when below has no else, so OrderModeType has exactly these three entries. Their
            // conditions exclude each other, so exactly one chip is active at a time.
            OrderModeType.entries.forEach { mode ->
                val active = when (mode) {
                    // Car delivery wins over the table. With carDeliveryInfo true and a table
                    // selected, only the car chip is lit.
                    OrderModeType.CAR_DELIVERY -> carDeliveryInfo
                    // Dine-in is lit only once a table is selected, which is the caller's job
                    // after the picker opens.
                    OrderModeType.DINE_IN -> !carDeliveryInfo && selectedTable != null
                    // Tapping Takeaway only clears car delivery. It lights up only while no table
                    // is selected, so with a table still set, Dine-in stays lit.
                    OrderModeType.TAKEAWAY -> !carDeliveryInfo && selectedTable == null
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (active) primaryMaroon else surfaceSoft)
                        .clickable {
                            when (mode) {
                                // The car number and mobile are passed through unchanged, so
                                // switching modes keeps what was typed.
                                OrderModeType.CAR_DELIVERY -> onCarDeliveryChange(true, carNumber, carMobile)
                                OrderModeType.DINE_IN -> {
                                    // Car delivery is cleared first, then the table picker is
                                    // opened. Dine-in becomes active when the caller sets a table.
                                    onCarDeliveryChange(false, carNumber, carMobile)
                                    onSelectTableClick()
                                }
                                // The selected table is not touched here.
                                OrderModeType.TAKEAWAY -> onCarDeliveryChange(false, carNumber, carMobile)
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text(
                        Localization.get(mode.label, currentLanguage),
                        color = if (active) Color.White else textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // The fields appear only in car mode. Each keystroke reports all three values with the
        // flag true, and the field text comes back from the caller.
        if (carDeliveryInfo) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The new number goes with the current mobile, so the two fields never overwrite
                // each other.
                OutlinedTextField(
                    value = carNumber,
                    onValueChange = { onCarDeliveryChange(true, it, carMobile) },
                    label = { Text(Localization.get("Car Number", currentLanguage), fontSize = 11.sp) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // The new mobile goes with the current car number.
                OutlinedTextField(
                    value = carMobile,
                    onValueChange = { onCarDeliveryChange(true, carNumber, it) },
                    label = { Text(Localization.get("Mobile", currentLanguage), fontSize = 11.sp) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // The divider separates the header from the bill lines.
        HorizontalDivider(color = borderLight)

        // Bill lines
        if (cart.isEmpty()) {
            // The empty-state box takes the same weight as the list would, so the totals and
            // buttons keep their place when the cart empties.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(Localization.get("No items in the bill yet.", currentLanguage), color = Color.Gray, fontSize = 13.sp)
            }
        } else {
            // The line renderer is built once per composition from the cart and every per-item
            // callback, then called for each index with the LazyItemScope receiver.
            val itemContent = RightBillingPanelItemContent(
                cart, currentLanguage, onUpdateQuantity, onRemoveItem, sentUnits, returnableUnits,
                canUndoReturn, onReturnItem, onUpdateItemNotes, quickNotes, onQuickNotesChange, onUpdateItemPrice
            )
            // weight(1f) makes the list take its share of the height and scroll within it.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Keying by uid keeps each row's remembered dialog flags and draft note with its
                // item when other lines are added or removed. Uids must be distinct within the
                // cart, because LazyColumn rejects duplicate keys.
                items(cart.size, key = { cart[it].uid }) { index -> itemContent(this, index) }
            }
        }

        // Totals and payment buttons share the height left below the lines with them, and scroll
        // when they need more; Save KOT and Pay stay in view.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // clip comes before background, so the soft tint follows the rounded corners.
            Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(surfaceSoft)) {
                // The amounts are shown as passed. Nothing here checks that subtotal + tax −
                // discount equals grandTotal.
                BillingSummaryContent(
                    currentLanguage = currentLanguage,
                    subtotal = subtotal,
                    taxAmount = taxAmount,
                    discountAmount = calculatedDiscount,
                    grandTotal = grandTotal,
                    compact = screen.isVeryNarrow,
                    screen = screen
                )
            }

            // Bill actions
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each visible action has weight 1, so the buttons share the row equally. Hiding
                // one widens the rest; for example, with only Discount and Hold shown, each takes
                // half.
                if (showDiscountControls) PanelOutlinedButton(Localization.get("Discount", currentLanguage), Modifier.weight(1f), onDiscountClick)
                if (showSplitBill) PanelOutlinedButton(Localization.get("Split Bill", currentLanguage), Modifier.weight(1f), onSplitBillClick)
                if (showHoldOrder) PanelOutlinedButton(Localization.get("Hold", currentLanguage), Modifier.weight(1f), onHoldBill)
                // The Held button appears only when holding is enabled and at least one order is
                // held. Its label carries the count, for example "Held (3)".
                if (showHoldOrder && heldCount > 0) PanelOutlinedButton(Localization.get("Held", currentLanguage) + " ($heldCount)", Modifier.weight(1f), onOpenHeldOrders)
                // Drawer follows the presence of its callback, not a show flag.
                if (onOpenDrawer != null) PanelOutlinedButton(Localization.get("Drawer", currentLanguage), Modifier.weight(1f), onOpenDrawer)
            }
            // The WhatsApp row is shown only when the toggle callback is given.
            if (onToggleWhatsappBill != null) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        Localization.get("WhatsApp bill", currentLanguage),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch reports only that it was tapped, not the new value. It changes
                    // position only once the caller flips whatsappBill.
                    Switch(checked = whatsappBill, onCheckedChange = { onToggleWhatsappBill() })
                }
            }
            // showQuickPayments hides all three quick pay buttons together. Inside the row, each
            // key in hiddenPayButtons hides just its own button.
            if (showQuickPayments) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Pay keys are matched exactly and case-sensitively: "Cash" in
                    // hiddenPayButtons would not hide this button.
                    if ("cash" !in hiddenPayButtons) PanelButton(Localization.get("Cash Pay", currentLanguage), Color(0xFF15803D), Modifier.weight(1f), onQuickCash)
                    if ("card" !in hiddenPayButtons) PanelButton(Localization.get("Card Pay", currentLanguage), Color(0xFF1D4ED8), Modifier.weight(1f), onQuickCard)
                    if ("online" !in hiddenPayButtons) PanelButton(Localization.get("Online Pay", currentLanguage), Color(0xFF7C3AED), Modifier.weight(1f), onQuickOnline)
                }
            }
            // These locals shadow the parameters. takeIf gives null when the key is hidden, so a
            // hidden key and a missing callback look the same below. For example, "nobill" in the
            // set with a callback given still hides the button.
            val onCashNoBill = onCashNoBill.takeIf { "nobill" !in hiddenPayButtons }
            val onDuePayment = onDuePayment.takeIf { "due" !in hiddenPayButtons }
            // The row is left out when both buttons are absent, so no empty spaced row is added.
            if (onCashNoBill != null || onDuePayment != null) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (onCashNoBill != null) PanelButton(Localization.get("Cash, No Bill", currentLanguage), Color(0xFFB45309), Modifier.weight(1f), onCashNoBill)
                    if (onDuePayment != null) PanelButton(Localization.get("Due", currentLanguage), Color(0xFFB91C1C), Modifier.weight(1f), onDuePayment)
                }
            }
        }
        // This row sits outside the scrolling block, so its buttons stay visible however long the
        // totals get.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Save KOT has no show flag and is always present.
            PanelButton(Localization.get("Save KOT", currentLanguage), primaryMaroonDark, Modifier.weight(1f), onSaveKotClick)
            // Check Bill appears only when a print callback is given.
            if (onQuickPrint != null) PanelButton(Localization.get("Check Bill", currentLanguage), Color(0xFF475569), Modifier.weight(1f), onQuickPrint)
            // Pay opens the payment dialog through the caller. showPlaceOrder false removes it,
            // and the remaining buttons widen.
            if (showPlaceOrder) PanelButton(Localization.get("Pay", currentLanguage), primaryMaroon, Modifier.weight(1f), onOpenPaymentDialog)
        }
    }
}

/** Date and time on the bill, refreshed every 30 seconds. */
@Composable
private fun BillClock() {
    // The state starts at the current time, so the first frame shows the time immediately rather
    // than after the first 30-second wait.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once when BillClock enters the composition. It is cancelled
    // when BillClock leaves, for example when showBillClock turns false, and stops at its next
    // delay.
    LaunchedEffect(Unit) {
        while (true) {
            // The minute shown can lag the real one by up to 30 seconds.
            delay(30_000L)
            nowMs.value = System.currentTimeMillis()
        }
    }
    // Locale.ENGLISH gives English month abbreviations and AM/PM on a 12-hour clock whatever the
    // device language.
    Text(
        SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(Date(nowMs.value)),
        color = textSecondary,
        fontSize = 12.sp,
        maxLines = 1
    )
}

/**
 * A filled bill button, as tall as the least touch target (48 dp): a lower button's touch area
 * would stand out of its row, and at the foot of the scrolling totals it could never be scrolled
 * wholly into view.
 */
@Composable
private fun PanelButton(label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    // The narrow horizontal padding leaves room for three labels side by side. A label that still
    // doesn't fit is ellipsized on one line.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 6.dp)
    ) {
        Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * An outlined action button, 38 dp tall and lower than PanelButton, with maroon text ellipsized on
 * one line.
 */
@Composable
private fun PanelOutlinedButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    // The small horizontal padding lets up to five weighted buttons share one row.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(38.dp),
        shape = RoundedCornerShape(10.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 4.dp)
    ) {
        Text(label, color = primaryMaroon, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One label and amount line of the bill summary, in OMR with three decimals. */
@Composable
internal fun SummaryRow(label: String, amount: Double) {
    // SpaceBetween pins the label to the left edge and the amount to the right.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 12.sp, color = textSecondary)
        // Locale.ENGLISH keeps a dot separator and ASCII digits on any device, so 2.5 shows as
        // "OMR 2.500".
        Text("OMR ${String.format(Locale.ENGLISH, "%.3f", amount)}", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
    }
}

/**
 * One bill line: the name with its note and sent units, the note button, − quantity +, the line
 * total, and remove (nothing sent yet) or return (sent units left to return). A return line
 * (negative quantity) is shown in red, with Undo while it holds units not yet saved. The quantity
 * buttons and Undo report a change of one unit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OrderItemRow(
    item: OrderItem,
    currentLanguage: String,
    onQuantityChange: (Int) -> Unit,
    onRemove: () -> Unit,
    sentUnits: Int = 0,
    returnableUnits: Int = 0,
    canUndoReturn: Boolean = false,
    onReturnItem: (Int) -> Unit = {},
    onUpdateItemNotes: (String) -> Unit = {},
    quickNotes: List<String> = emptyList(),
    onQuickNotesChange: ((List<String>) -> Unit)? = null,
    onPriceChange: ((Double, Boolean) -> Unit)? = null
) {
    // Shared red for the return label, quantity, price and the Return and Undo buttons.
    val returnRed = Color(0xFFB91C1C)
    // Only a negative quantity marks a return line. Zero is drawn as a sold line with − and +.
    val isReturn = item.quantity < 0
    // The item name is resolved once and reused as the title of all three dialogs.
    val itemName = Localization.itemName(item.menuItem, currentLanguage)
    // Each dialog flag belongs to this row. The uid key in the list keeps it with the same item as
    // the cart changes.
    val isNoteDialogOpen = remember { mutableStateOf(false) }
    val isReturnDialogOpen = remember { mutableStateOf(false) }
    val isPriceDialogOpen = remember { mutableStateOf(false) }
    // The draft note is remembered without a key, so it is reloaded from item.notes when the note
    // button is pressed. Otherwise it would keep an old value after the note changed elsewhere.
    val currentNote = remember { mutableStateOf(item.notes) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    itemName,
                    color = if (isReturn) returnRed else MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A return line gets a "Return" label under its name in addition to the red
                // colour.
                if (isReturn) {
                    Text(Localization.get("Return", currentLanguage), color = returnRed, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                // A blank note adds no line. A long note is cut to two lines.
                if (item.notes.isNotBlank()) {
                    Text("Note: ${item.notes}", color = Color(0xFFA16207), fontSize = 11.sp, maxLines = 2)
                }
                // Sent units are shown only when at least one has been sent.
                if (sentUnits > 0) {
                    Text("Sent: $sentUnits", color = Color(0xFF15803D), fontSize = 10.sp)
                }
            }
            // A return line has no − and + buttons or note button. Its quantity can change only
            // through Undo.
            if (isReturn) {
                Text(
                    item.quantity.toString(),
                    color = returnRed,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
                if (canUndoReturn) {
                    // Undo reports +1, so a return of -2 becomes -1. Whether it may be pressed is
                    // decided by the caller through canUndoReturn.
                    TextButton(onClick = { onQuantityChange(1) }) { OrderItemRowUndoLabel(returnRed).invoke(this) }
                }
            } else {
                // The draft is copied from the item before the dialog opens, so an earlier
                // cancelled edit doesn't reappear.
                IconButton(
                    onClick = {
                        currentNote.value = item.notes
                        isNoteDialogOpen.value = true
                    },
                    modifier = Modifier.size(28.dp)
                ) { OrderItemRowNoteIcon(item)() }
                // The button always reports −1. What happens at quantity 1 is the caller's rule.
                QuantityButton("−") { onQuantityChange(-1) }
                Text(
                    item.quantity.toString(),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
                // The button always reports +1. No upper limit is checked here.
                QuantityButton("+") { onQuantityChange(1) }
            }
            // The line total is printed with three decimals and no currency, right-aligned in a
            // fixed 72 dp so the totals line up across rows.
            Text(
                String.format(Locale.ENGLISH, "%.3f", item.totalPrice),
                // A tap on the price of a sold line opens the price edit.
                modifier = Modifier.width(72.dp)
                    .then(if (onPriceChange != null && !isReturn) Modifier.clickable { isPriceDialogOpen.value = true } else Modifier),
                color = if (isReturn) returnRed else primaryMaroon,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
            // Return is offered only while sent units remain to return. Remove is offered only
            // when nothing has been sent. A sold line with 3 sent and 0 returnable shows neither
            // button.
            if (!isReturn && returnableUnits > 0) {
                TextButton(onClick = { isReturnDialogOpen.value = true }) {
                    Text(Localization.get("RETURN", currentLanguage), color = returnRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            } else if (!isReturn && sentUnits <= 0) {
                // Remove reports the whole line at once, not one unit.
                IconButton(onClick = onRemove, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove", tint = Color.Gray, modifier = Modifier.size(18.dp))
                }
            }
        }
        // The divider closes each line, including the last one.
        HorizontalDivider(color = borderLight)
    }

    // Kitchen note for this line, with the quick-note chips (editable only with onQuickNotesChange).
    if (isNoteDialogOpen.value) {
        // This state is remembered inside the if, so it is dropped when the dialog closes. Each
        // opening starts outside manage mode with no chip picked (-1) and an empty field.
        val manage = remember { mutableStateOf(false) }
        val editingIndex = remember { mutableStateOf(-1) }
        val editText = remember { mutableStateOf("") }
        // usePlatformDefaultWidth = false lets the dialog grow wider than the platform's default
        // width, which leaves room for the chip rows.
        AlertDialog(
            onDismissRequest = { isNoteDialogOpen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { Text(itemName, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Typing changes only the draft. Nothing reaches the caller until the confirm
                    // button, and dismissing or Cancel drops the draft.
                    OutlinedTextField(
                        value = currentNote.value,
                        onValueChange = { currentNote.value = it },
                        label = { Text(Localization.get("Kitchen Note", currentLanguage)) },
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            Localization.get("Quick notes", currentLanguage),
                            color = textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // Without a callback to store the list, the chips can be used but not
                        // managed.
                        if (onQuickNotesChange != null) {
                            // Leaving or entering manage mode clears any chip being edited and its
                            // text.
                            TextButton(onClick = {
                                manage.value = !manage.value
                                editingIndex.value = -1
                                editText.value = ""
                            }) { with(OrderItemRowEditListLabel(manage)) { invoke() } }
                        }
                    }
                    // FlowRow wraps the chips onto as many lines as they need.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The chip content gets the draft note and the manage state, so tapping a
                        // chip can act on either depending on the mode.
                        with(OrderItemRowQuickNoteChips(quickNotes, manage, editingIndex, editText, currentNote, onQuickNotesChange)) { invoke() }
                    }
                    if (onQuickNotesChange != null) {
                        // Save adds the typed note to the list, or replaces the chip picked in
                        // manage mode.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // This field edits a quick note, not the kitchen note above it.
                            OutlinedTextField(
                                value = editText.value,
                                onValueChange = { editText.value = it },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(8.dp))
                            // Text is trimmed first, and blank input is ignored. With ["No
                            // ice","Spicy"] and chip 1 picked, "Mild" gives ["No ice","Mild"].
                            // With nothing picked (-1), it is appended, and an existing duplicate
                            // is not checked.
                            TextButton(onClick = {
                                val text = editText.value.trim()
                                if (text.isNotEmpty()) {
                                    val index = editingIndex.value
                                    onQuickNotesChange(
                                        if (index in quickNotes.indices) quickNotes.mapIndexed { i, n -> if (i == index) text else n }
                                        else quickNotes + text
                                    )
                                    // After a save, the field is cleared and the pick is reset, so
                                    // the next save appends.
                                    editText.value = ""
                                    editingIndex.value = -1
                                }
                            }) { Text("Save", fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            },
            // Called, not passed: a class can't stand in for a composable lambda at run time.
            confirmButton = { OrderItemRowNoteButton(onUpdateItemNotes, currentNote, isNoteDialogOpen).invoke() },
            dismissButton = {
                TextButton(onClick = { isNoteDialogOpen.value = false }) { Text(Localization.get("Cancel", currentLanguage)) }
            }
        )
    }

    // New unit price of this line, kept in the menu too when asked.
    if (isPriceDialogOpen.value && onPriceChange != null) {
        // The price starts from the menu unit price, not the line total, formatted like "1.500".
        // Because it is remembered inside the if, each opening starts fresh.
        val price = remember { mutableStateOf(String.format(Locale.ENGLISH, "%.3f", item.menuItem.price)) }
        // Keep in menu starts on at each opening.
        val keepInMenu = remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { isPriceDialogOpen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { Text(itemName, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The field is plain text with no input filter.
                    OutlinedTextField(
                        value = price.value,
                        onValueChange = { price.value = it },
                        label = { Text(Localization.get("New price", currentLanguage)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The whole row is toggleable as one switch, so a tap on the label flips it
                    // too.
                    Row(
                        modifier = Modifier.toggleable(value = keepInMenu.value, role = Role.Switch) { keepInMenu.value = it },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(Localization.get("Keep in menu", currentLanguage), fontSize = 14.sp, modifier = Modifier.weight(1f))
                        // With onCheckedChange null, the Switch only shows the state and leaves
                        // clicks to the row's toggleable.
                        Switch(checked = keepInMenu.value, onCheckedChange = null)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onPriceChange(price.value.trim().toDoubleOrNull() ?: 0.0, keepInMenu.value)
                    isPriceDialogOpen.value = false
                }) { Text(Localization.get("Save", currentLanguage), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { isPriceDialogOpen.value = false }) { Text(Localization.get("Cancel", currentLanguage)) }
            }
        )
    }

    // Returns the sent units of this line that can still be returned.
    if (isReturnDialogOpen.value) {
        // The dialog names all returnableUnits at once; there is no field to choose fewer. The
        // confirm button gets the count and the flag that closes the dialog.
        AlertDialog(
            onDismissRequest = { isReturnDialogOpen.value = false },
            title = { Text(itemName, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp) },
            text = { Text("Return $returnableUnits sent unit(s) of this item?", fontSize = 14.sp) },
            confirmButton = { OrderItemRowReturnButton(onReturnItem, returnableUnits, isReturnDialogOpen, currentLanguage, returnRed)() },
            dismissButton = {
                TextButton(onClick = { isReturnDialogOpen.value = false }) { Text(Localization.get("Cancel", currentLanguage)) }
            }
        )
    }
}

/**
 * A 28 dp round button for − and +. clip comes before background and clickable, so the tint and
 * the ripple follow the circle.
 */
@Composable
private fun QuantityButton(symbol: String, onClick: () -> Unit) {
    // The symbol is centred in the fixed circle, so − and + line up on every row.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(surfaceSoft)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
    }
}
