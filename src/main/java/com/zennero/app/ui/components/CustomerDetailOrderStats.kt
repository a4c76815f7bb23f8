/*
 * Shows one customer's order figures in a single row of four Stat cells: order count, bills on
 * credit, total spent and the last order's date. Each cell gets a weight of 1, except total spent,
 * which gets 1.3 so its longer amount has more width.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.data.Customer
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun CustomerDetailOrderStats(orders: List<OrderRecord>, c: Customer, spent: Double) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Stat("Orders", orders.size.toString(), PrimaryMaroon, Modifier.weight(1f))
        // Counts only credit entries tied to a bill, meaning kind "due" with a non-blank orderId.
        // A due entry with a blank orderId is left out.
        Stat("Bills on credit", c.entries.count { it.kind == "due" && it.orderId.isNotBlank() }.toString(), Red, Modifier.weight(1f))
        Stat("Total spent", omr3(spent), Green, Modifier.weight(1.3f))
        Stat(
            "Last order",
            orders.firstOrNull()?.createdAt?.takeIf { it > 0L }?.let {
                // Locale.ENGLISH keeps the month abbreviation in English on any device. The day is
                // taken in the device's default time zone.
                SimpleDateFormat("dd MMM", Locale.ENGLISH).format(Date(it))
            } ?: "-",
            TextPrimary,
            Modifier.weight(1f),
        )
    }
}
