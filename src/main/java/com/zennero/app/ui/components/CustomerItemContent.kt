/*
 * Draws one entry of a lazy customer list, found by index in items, and lets a tap open or close
 * that customer through the shared openIdState. Whether the row is highlighted is worked out again
 * on each recomposition by comparing the customer's id with openIdState, so only one row can match
 * at a time. The row shows an avatar, the name or phone, a due amount when the balance is
 * positive, and the customer's order count from ordersOf over orders.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.zennero.app.data.Customer
import com.zennero.app.data.OnlineOrder
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary

// One entry of the customers list; the open customer is highlighted.
class CustomerItemContent(
    private val items: List<Customer>,
    private val orders: List<OnlineOrder>,
    private val openIdState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside items, so the caller must pass indices below items.size.
        val customer = items[i]
        val selected = customer.id == openIdState.value
        // This runs ordersOf over the whole orders list on every recomposition, and only the size
        // of the result is used.
        val orderCount = ordersOf(customer, orders).size
        // The lambda is kept across recompositions until customer changes, and it reads
        // openIdState when tapped. Tapping the open customer sets null and closes it, while
        // tapping any other customer replaces the open id.
        val onClick = remember(customer) {
            { openIdState.value = if (openIdState.value == customer.id) null else customer.id }
        }
        // Modifier order matters here: clip comes before background so the fill keeps the 12dp
        // corners, and clickable comes before padding so the padded area is tappable too.
        val rowModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) PrimaryMaroon.copy(alpha = 0.1f) else CardSurface)
            .border(
                1.dp,
                if (selected) PrimaryMaroon else BorderLight,
                RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp)
        val verticalAlignment = Alignment.CenterVertically
        Row(modifier = rowModifier, verticalAlignment = verticalAlignment) {
            Avatar(customer, 36)
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the remaining width to this column, which keeps the due and count
            // texts at the right end and lets a long name end in an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to the phone, so a name of "  " shows the phone here.
                Text(
                    text = customer.name.ifBlank { customer.phone },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The phone line appears only under a real name, so the phone is never shown
                // twice.
                if (customer.name.isNotBlank()) {
                    Text(
                        text = customer.phone,
                        color = TextSecondary,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
            }
            // The 0.0005 threshold hides tiny balances: 0.0004 shows nothing, 0.001 shows a due
            // amount, and zero or negative balances never do.
            if (customer.balance > 0.0005) {
                Text(
                    text = "Due " + omr3(customer.balance),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Red,
                    modifier = Modifier.padding(end = 6.dp)
                )
            }
            // No count is shown when the customer has no orders.
            if (orderCount > 0) {
                Text(
                    text = orderCount.toString(),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = PrimaryMaroon
                )
            }
        }
    }
}
