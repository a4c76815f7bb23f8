/*
 * Shows a modal list of everything still waiting to be settled, in three groups: parked bills,
 * occupied tables and orders already sent to the kitchen. Each entry is a bordered row that ends
 * in a maroon Open button. The dialog keeps no state of its own and sends every tap back through
 * the caller's lambdas, so opening, discarding or closing only shows a change once the caller
 * passes in updated lists. Parked bills also get a discard cross and a total formatted by money.
 * Orders show their totalAmount string exactly as given.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.OrderRecord
import com.zennero.app.model.ParkedBill
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon

import java.util.Locale

/**
 * The "Pending bills" list. Pure presentation: callers resolve what's pending.
 */
@Composable
fun PendingBillsDialog(
    parked: List<ParkedBill>,
    tables: List<RestaurantTable>,
    onOpenParked: (ParkedBill) -> Unit,
    onDiscardParked: (ParkedBill) -> Unit,
    onOpenTable: (RestaurantTable) -> Unit,
    onDismiss: () -> Unit,
    orders: List<OrderRecord> = emptyList(),
    onOpenOrder: (OrderRecord) -> Unit = {}
) {
    // Both a dismiss request (tapping outside the dialog or pressing back) and the Close button
    // call onDismiss, so the caller must stop showing the dialog. The title count adds the three
    // list sizes, so 2 parked bills, 3 tables and 0 orders give "Pending bills (5)". The body is
    // capped at 420dp tall.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = {
            Text(
                "Pending bills (${parked.size + tables.size + orders.size})",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .touchVerticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Parked bills, including car deliveries.
                parked.forEachIndexed { i, bill ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, borderLight, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight makes the text column fill the leftover width, which keeps
                        // the cross and the Open button pinned to the right edge.
                        Column(Modifier.weight(1f)) {
                            // Bills are numbered by their position in parked, so "Bill 2" means
                            // the second entry of the current list and renumbers after an earlier
                            // bill is discarded. A plain bill shows only "Bill 1". A car delivery
                            // appends the car number, and then the mobile only when it is not
                            // blank.
                            Text(
                                "Bill ${i + 1}" + if (bill.isCarDelivery)
                                    " · Car ${bill.carNumber}" +
                                    if (bill.carMobile.isNotBlank()) " · ${bill.carMobile}" else ""
                                else "",
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Lines with a quantity of zero or less are dropped from this summary
                            // only. The total below is shown as the bill holds it and is not
                            // recomputed from this list.
                            val items = bill.items.filter { it.quantity > 0 }
                            // Produces text such as "Tea x2, Water x1", cut to two lines with an
                            // ellipsis.
                            Text(
                                items.joinToString(", ") { "${it.menuItem.name} x${it.quantity}" },
                                color = Color.Gray,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                money(bill.total),
                                color = primaryMaroon,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Discarding happens at once through onDiscardParked, with no confirmation
                        // step here. Because padding comes after clickable, the 8dp padding is
                        // part of the tap area.
                        Text("✕",
                            modifier = Modifier
                                .clickable { onDiscardParked(bill) }
                                .padding(8.dp),
                            color = Color(0xFFB91C1C),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Open { onOpenParked(bill) }
                    }
                }

                // Occupied tables.
                tables.forEach { t ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, borderLight, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Table ${t.name}",
                                fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // The minutes value is shown as is with a "Mins" suffix, so 45 becomes
                            // "45 Mins" and 130 becomes "130 Mins", with no conversion to hours.
                            Text("${t.occupiedDurationMinutes} Mins",
                                color = Color.Gray, fontSize = 12.sp)
                        }
                        Open { onOpenTable(t) }
                    }
                }

                // Orders already sent to the kitchen.
                orders.forEach { o ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, borderLight, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            // The server line appears only when servedBy has text, so rows without
                            // it start directly with the source.
                            if (o.servedBy.isNotBlank()) {
                                Text(
                                    "👤 ${o.servedBy}",
                                    color = primaryMaroon,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Text(o.source, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("Sent to kitchen", color = Color.Gray, fontSize = 11.sp)
                            Text(
                                o.itemsSummary,
                                color = Color.Gray,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                            // totalAmount is already text and is shown without going through
                            // money, so its format depends on whoever built the OrderRecord.
                            Text(
                                o.totalAmount,
                                color = primaryMaroon,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Each group routes to its own callback: parked bills to onOpenParked,
                        // tables to onOpenTable, and orders to onOpenOrder, which does nothing by
                        // default.
                        Open { onOpenOrder(o) }
                    }
                }

                // The empty message needs all three lists to be empty, matching a title count of
                // zero.
                if (parked.isEmpty() && tables.isEmpty() && orders.isEmpty()) {
                    Text("No pending bills.", color = Color.Gray)
                }
            }
        }
    )
}

/**
 * Locale.ENGLISH forces a dot as the decimal separator and Western digits whatever the device
 * locale is. The value is rounded to three places, so 2.5 becomes "OMR 2.500" and 1.23456 becomes
 * "OMR 1.235".
 */
private fun money(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)

/**
 * This is the shared Open button used at the end of every row. Clipping before the background
 * gives the fill rounded corners, and putting clickable before padding makes the whole padded pill
 * tappable.
 */
@Composable
private fun Open(onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(primaryMaroon)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text("Open", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
