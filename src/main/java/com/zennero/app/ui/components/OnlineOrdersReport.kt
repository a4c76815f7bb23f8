/*
 * The online (menu-link and offer) orders of the reports screen for the chosen period. Chips pick
 * a view: all orders, delivery or pickup orders, those out with a delivery man, the delivered
 * ones, the totals, or the customers who ordered. Each order card shows the order's text and its
 * delivery state, and gives it to a delivery man, marks it delivered, takes it back (reset),
 * shares it on WhatsApp or deletes it, all through the view model.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.OnlineOrder
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * timeRange is half-open: an order counts when first <= createdAt < second, and null keeps every
 * order. The chip view is local to this composable, while the orders and the state come from
 * viewModel flows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OnlineOrdersReport(viewModel: PosViewModel, timeRange: Pair<Long, Long>?, modifier: Modifier = Modifier) {
    val uiState by viewModel.uiState.collectAsState()
    val all by viewModel.onlineOrders.collectAsState()
    // With the range (1000, 2000), for example, orders made at 1000 and 1999 are kept and one made
    // at 2000 is not.
    val orders = all.filter { timeRange == null || (it.createdAt >= timeRange.first && it.createdAt < timeRange.second) }
    // The chosen view lives in remember, so it starts again at ALL whenever this screen leaves and
    // re-enters composition.
    var view by remember { mutableStateOf(OnlineView.ALL) }
    // Orders group by the digits of the phone, so "+1 555-0100" and "15550100" join as one
    // customer. A phone with no digits falls back to the trimmed name, so phone-less orders under
    // one name merge. Name and address take the first non-blank value in list order, and the
    // address falls back to the first order's mapLink. The phone is the first order's, as typed.
    val customers = orders.groupBy { o -> o.phone.filter { it.isDigit() }.ifBlank { o.name.trim() } }
        .map { (_, list) ->
            OnlineCustomerRow(
                name = list.firstOrNull { it.name.isNotBlank() }?.name ?: "",
                phone = list.first().phone,
                address = list.firstOrNull { it.address.isNotBlank() }?.address ?: list.first().mapLink,
                orders = list
            )
        }
    // TOTAL and CUSTOMERS fall to else, but neither branch below reads shown.
    val shown = when (view) {
        OnlineView.DELIVERY -> orders.filter { it.isDelivery }
        OnlineView.PICKUP -> orders.filter { !it.isDelivery }
        OnlineView.OUT -> orders.filter { it.isWithCourier }
        OnlineView.DONE -> orders.filter { it.isDelivered }
        else -> orders
    }
    val currency = uiState.currencySymbol

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is drawn per enum entry, in declaration order. Counts come from the whole
            // period, not the chosen view, so they stay fixed while switching. Labels are plain
            // English and skip Localization.
            OnlineView.entries.forEach { v ->
                val label = when (v) {
                    OnlineView.ALL -> "All (${orders.size})"
                    OnlineView.DELIVERY -> "Delivery (${orders.count { it.isDelivery }})"
                    OnlineView.PICKUP -> "Pickup (${orders.count { !it.isDelivery }})"
                    OnlineView.OUT -> "Out for delivery (${orders.count { it.isWithCourier }})"
                    OnlineView.DONE -> "Delivered (${orders.count { it.isDelivered }})"
                    OnlineView.TOTAL -> "Total"
                    OnlineView.CUSTOMERS -> "Customers (${customers.size})"
                }
                FilterChip(selected = view == v, onClick = { view = v }, label = { Text(label) })
            }
        }
        when (view) {
            // Delivery and pickup split every order, so their counts add up to the total.
            // Delivered and out-for-delivery are separate flags, so their counts need not.
            OnlineView.TOTAL -> Column(modifier = cardModifier(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Online orders: ${orders.size}", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text("Total: ${money(currency, orders.sumOf { it.total })}", color = primaryMaroon, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text("Delivery: ${orders.count { it.isDelivery }} • ${money(currency, orders.filter { it.isDelivery }.sumOf { it.total })}", color = textSecondary, fontSize = 13.sp)
                Text("Pickup: ${orders.count { !it.isDelivery }} • ${money(currency, orders.filter { !it.isDelivery }.sumOf { it.total })}", color = textSecondary, fontSize = 13.sp)
                Text("Delivered: ${orders.count { it.isDelivered }} • Out for delivery: ${orders.count { it.isWithCourier }}", color = textSecondary, fontSize = 13.sp)
            }
            OnlineView.CUSTOMERS -> {
                // The call takes no argument, so neither the period nor the grouping above is
                // handed to it.
                Button(
                    onClick = { viewModel.saveOnlineCustomers() },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
                ) { Text("Save to customers") }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // No key is given, so rows are tracked by position.
                    items(customers) { c ->
                        Column(modifier = cardModifier()) {
                            // A group whose orders all had blank names shows the placeholder.
                            Text(c.name.ifBlank { "Customer" }, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            Text(listOf(c.phone, c.address).filter { it.isNotBlank() }.joinToString(" • "), color = textSecondary, fontSize = 13.sp)
                            Text("${c.orders.size} orders • ${money(currency, c.orders.sumOf { it.total })}", fontSize = 13.sp)
                        }
                    }
                }
            }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (shown.isEmpty()) item { Text("No online orders in this period", color = textSecondary, fontSize = 14.sp) }
                // Keys are order ids, so each card keeps its own dropdown state as orders move.
                // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                items(shown, key = { it.id }) { o -> OnlineOrderCard(o, uiState.deliveryMen, viewModel) }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OnlineOrderCard(o: OnlineOrder, men: List<DeliveryMan>, viewModel: PosViewModel) {
    // Tracks whether this card's delivery-man menu is open.
    var pickMan by remember { mutableStateOf(false) }
    Column(modifier = cardModifier(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                (if (o.isDelivery) "🛵 Delivery" else "🛍 Pickup") + " · " + o.kind,
                modifier = Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, fontSize = 15.sp
            )
            // A new formatter is made on each recomposition, with English month names and the
            // device's default time zone.
            Text(SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH).format(Date(o.createdAt)), color = textSecondary, fontSize = 12.sp)
        }
        Text(viewModel.onlineOrderText(o), fontSize = 13.sp)
        // Delivered is checked before out-with-courier, so an order with both flags reads as
        // delivered.
        Text(
            when {
                o.isDelivered -> "✅ Delivered" + if (o.courierName.isNotBlank()) " by ${o.courierName}" else ""
                o.isWithCourier -> "🛵 Out with ${o.courierName.ifBlank { "the delivery man" }}"
                else -> "⏳ Not sent yet"
            },
            color = if (o.isDelivered) Color(0xFF15803D) else primaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Once an order is delivered, the card drops the assign and Delivered buttons, while
            // Reset, Share and Delete stay.
            if (!o.isDelivered) {
                Box {
                    OutlinedButton(onClick = { pickMan = true }) { Text("Give to delivery man") }
                    // Because it sits in the same Box, the menu opens anchored to the button
                    // above.
                    DropdownMenu(expanded = pickMan, onDismissRequest = { pickMan = false }) {
                        // Each choice closes the menu before handing the order and the chosen man
                        // to the view model.
                        men.forEach { m ->
                            DropdownMenuItem(text = { Text(m.name) }, onClick = { pickMan = false; viewModel.giveOnlineOrderToMan(o, m) })
                        }
                        // "Someone else" passes null instead of a DeliveryMan.
                        DropdownMenuItem(text = { Text("Someone else") }, onClick = { pickMan = false; viewModel.giveOnlineOrderToMan(o, null) })
                    }
                }
                // An order can be marked delivered without being given to anyone first.
                OutlinedButton(onClick = { viewModel.markOnlineOrderDelivered(o) }) { Text("Delivered") }
            }
            // Reset is offered only while outAt is positive, and that includes delivered orders.
            if (o.outAt > 0L) OutlinedButton(onClick = { viewModel.resetOnlineOrderDelivery(o) }) { Text("Reset") }
            OutlinedButton(onClick = { viewModel.shareOnlineOrder(o, "order") }) { Text("Share") }
            // The order is deleted by id at once, with no confirmation step.
            TextButton(onClick = { viewModel.deleteOnlineOrder(o.id) }) { Text("Delete", color = Color(0xFFB91C1C)) }
        }
    }
}

/**
 * Clip comes before background so the fill is rounded. The border uses the same 12 dp shape, and
 * padding comes last so content sits inside it. A new Modifier is built on each call.
 */
private fun cardModifier(): Modifier = Modifier
    .fillMaxWidth()
    .clip(RoundedCornerShape(12.dp))
    .background(cardSurface)
    .border(1.dp, borderLight, RoundedCornerShape(12.dp))
    .padding(14.dp)

/**
 * Always gives three decimals with a dot separator from Locale.ENGLISH, e.g. money("$", 2.5) gives
 * "$ 2.500".
 */
private fun money(currency: String, amount: Double): String = currency + " " + String.format(Locale.ENGLISH, "%.3f", amount)
