/*
 * Shows a customer's credit account as three Stat cells: total put on credit, total paid, and the
 * balance. The sign of the balance picks the last cell's label and color, and its amount is always
 * shown without the sign.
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
import com.zennero.app.ui.theme.TextPrimary
import kotlin.math.abs

@Composable
internal fun CustomerDetailCreditStats(c: Customer) {
    // Examples for the balance cell: -0.002 shows "Paid in advance" in green with 0.002. 0.002
    // shows "Still to pay" in red. 0.0003 shows "Still to pay" in green, because it is inside the
    // 0.0005 margin on both checks.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Stat("Total on credit", omr3(c.totalDue), TextPrimary, Modifier.weight(1f))
        Stat("Paid", omr3(c.totalPaid), Green, Modifier.weight(1f))
        // Small tolerance so rounding noise around zero is not treated as a balance
        Stat(
            if (c.balance < -0.0005) "Paid in advance" else "Still to pay",
            omr3(kotlin.math.abs(c.balance)),
            if (c.balance > 0.0005) Red else Green,
            Modifier.weight(1.2f),
        )
    }
}
