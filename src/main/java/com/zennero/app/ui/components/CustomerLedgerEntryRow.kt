/*
 * Draws one row of the customer ledger list for the entry at the given index. It builds a label
 * from the entry's kind, looking up the linked order's number where one exists, or else using the
 * note or payment method. The row shows a red or green dot, the label, a line with date, author
 * and note, the signed amount, and an edit button. Tapping edit writes the entry into the shared
 * editEntryDelegate state, so any code observing that state can react to the chosen entry.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.CustomerEntry
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date

/** Row for one ledger entry (due or payment) in the customer detail list. */
class CustomerLedgerEntryRow(
    private val items: List<CustomerEntry>,
    private val allOrders: List<OrderRecord>,
    private val editEntryDelegate: MutableState<CustomerEntry?>,
    private val fmt: SimpleDateFormat
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Indexes straight into items, so the index must be within the list's bounds or this
        // throws.
        val entry = items[index]
        // Only the exact kind "due" counts as a due; every other kind, including an unexpected
        // one, is drawn as a payment.
        val isDue = entry.kind == "due"
        val label = if (isDue && entry.orderId.isNotBlank()) {
            // If no order matches, or its orderNo is blank, the label falls back to the raw
            // orderId: orderNo "17" gives "Bill #17", and a missing order gives "Bill " plus the
            // id.
            val order = allOrders.find { it.id == entry.orderId }
            "Bill " + (order?.orderNo?.takeIf { it.isNotBlank() }?.let { "#$it" } ?: entry.orderId)
        } else if (isDue) {
            // A due with no linked order shows its note as the label, or "Old due" when the note
            // is blank.
            entry.note.ifBlank { "Old due" }
        } else {
            // The method "Return" gives "Returned items"; "Cash" gives "Payment · Cash"; a blank
            // method gives just "Payment".
            if (entry.method == "Return") "Returned items" else "Payment" + (if (entry.method.isNotBlank()) " · ${entry.method}" else "")
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(SurfaceSoft)
                .border(
                    1.dp,
                    BorderLight,
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        if (isDue) Red else Green
                    )
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
                // Date(entry.at) treats the value as epoch milliseconds. The note is added only
                // for payments, because dues either show it as their label or, when linked to an
                // order, leave it out.
                Text(
                    text = fmt.format(Date(entry.at)) + (if (entry.by.isNotBlank()) " · ${entry.by}" else "") + (if (entry.note.isNotBlank() && !isDue) " · ${entry.note}" else ""),
                    fontSize = 11.sp,
                    color = TextSecondary,
                    maxLines = 2
                )
            }
            // Dues show a "+ " prefix and payments a minus sign, in the same red or green as the
            // dot.
            Text(
                text = (if (isDue) "+ " else "\u2212 ") + omr3(entry.amount),
                fontWeight = FontWeight.ExtraBold,
                color = if (isDue) Red else Green,
                fontSize = 14.sp
            )
            IconButton(
                onClick = { editEntryDelegate.value = entry },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(Icons.Default.Edit, contentDescription = null)
            }
        }
    }

}
