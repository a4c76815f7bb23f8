/*
 * Draws one row of a customer's account history inside a lazy list. Each call takes the entry at
 * the given index, looks up its order, and builds a title plus up to three grey detail lines.
 * Charges ("due") get a red dot and a "+" amount, and every other entry gets a green dot and a "−"
 * amount. The edit button shares editEntry with the caller, so the screen that owns that state
 * decides what editing does.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.CustomerEntry
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textSecondary

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements the item-content function type, so an instance can be passed wherever a
 * LazyItemScope.(Int) item lambda is expected.
 */
class CustomerAccountItemContent(
    private val items: List<CustomerEntry>,
    private val ordersById: Map<String, OrderRecord>,
    private val dayNo: Map<String, String>,
    private val stamp: SimpleDateFormat,
    private val editEntry: MutableState<CustomerEntry?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException unless index is a valid position in items.
        val e = items[index]
        // Only the exact kind "due" counts as a charge, and every other kind is rendered as a
        // payment or return.
        val isDue = e.kind == "due"
        // Is null when no order has this id, for example a blank orderId, and then no
        // items-summary line appears.
        val order = ordersById[e.orderId]
        // The first matching branch wins. For example, a due with orderId "A7" and dayNo["A7"] =
        // "3" gives "Bill #3", and without that dayNo entry it gives "Bill A7". A payment with
        // method "Cash" gives "Payment · Cash".
        val title = when {
            isDue && e.orderId.isNotBlank() ->
                "Bill ${dayNo[e.orderId]?.let { "#$it" } ?: e.orderId}"
            isDue -> if (e.note.isBlank()) "Old due" else e.note
            e.method == "Return" -> "Returned items"
            else -> "Payment" + (if (e.method.isNotBlank()) " · ${e.method}" else "")
        }
        // listOfNotNull drops the missing parts, so the row shows one to three lines, and the
        // timestamp line is always last.
        val lines = listOfNotNull(
            order?.takeIf { isDue && it.itemsSummary.isNotBlank() }?.itemsSummary,
            e.note.takeIf {
                // Skips the note when it already served as the title (a due with no order) or when
                // it is just "Bill".
                it.isNotBlank() && !(isDue && e.orderId.isBlank()) && it != "Bill"
            },
            stamp.format(Date(e.at)) + (if (e.by.isNotBlank()) " · ${e.by}" else ""),
        )
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(surfaceSoft)
                .border(1.dp, borderLight, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(8.dp).clip(CircleShape)
                    .background(if (isDue) DueRed else PaidGreen),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the text column take the leftover width, so the amount and the edit
            // button keep their natural size.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                lines.forEach { line ->
                    Text(
                        line,
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The prefix shows direction: dues add to the balance and other entries subtract.
            Text(
                (if (isDue) "+ " else "− ") + omr(e.amount),
                fontWeight = FontWeight.ExtraBold,
                color = if (isDue) DueRed else PaidGreen,
                fontSize = 14.sp,
            )
            IconButton(
                onClick = remember(editEntry, e) {
                    CustomerAccountEditAction(e, editEntry)
                },
                modifier = Modifier.size(32.dp),
                content = {
                    Icon(Icons.Default.Edit, contentDescription = null)
                },
            )
        }
    }
}
