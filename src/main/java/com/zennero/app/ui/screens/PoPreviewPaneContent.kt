/*
 * Renders a purchase-order preview card from a list of PurchaseItem and lets the user drop rows
 * from it. The composable draws a coloured header with shop, branch and the current time. Below
 * that is a table whose Fridge, Box and Kilo cells show each item's string fields as they are, and
 * a Total row whose values come from the private helper poPreviewPaneTotal. No state is kept here.
 * A removal is sent out through onChange as an item id plus a transform, so a row only disappears
 * once the caller passes in a new order list.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.components.Text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Card content of the purchase-order preview: a store header, then the item table
// with Fridge/Box/Kilo columns, a per-row ✕ that takes the item off the order,
// and a Total row when the order is not empty.
@Composable internal fun ColumnScope.PoPreviewPaneContent(
    maroon: Color, shop: String, branch: String,
    order: List<PurchaseItem>, onChange: (String, (PurchaseItem) -> PurchaseItem) -> Unit
) {
    Column {
        Column(Modifier.fillMaxWidth().background(maroon).padding(14.dp)) {
            // A blank or whitespace-only shop name falls back to the fixed store title, while the
            // branch text is shown as given even when blank.
            Text(
                shop.ifBlank { "RPOS Store" }, color = Color.White, fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Row {
                Text(
                    branch, color = Color.White.copy(0.8f), fontSize = 11.sp,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "STORE PURCHASE ORDER", color = Color.White, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Date() is read on every recomposition, so the time shown is when the card was last
            // redrawn. Locale.ENGLISH keeps the month abbreviation and the AM/PM marker in English
            // on any device, with hours on a 12-hour clock.
            Text(
                SimpleDateFormat(
                    "dd MMM yyyy, hh:mm a", Locale.ENGLISH
                ).format(Date()), color = Color.White.copy(0.8f), fontSize = 11.sp
            )
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Items to order: ${order.size}", fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            // The widths here are 26dp for the number, a weighted item column, three 50dp quantity
            // columns and a 26dp spacer. They must match the item rows and the Total row so the
            // columns line up, so a change to one row means changing all three.
            Row(
                Modifier.fillMaxWidth().background(Color(0xFFF3F4F6)).padding(
                    horizontal = 4.dp, vertical = 6.dp
                ), verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "#", fontSize = 11.sp, color = maroon, fontWeight = FontWeight.Bold,
                    modifier = Modifier.width(26.dp)
                )
                Text(
                    "Item", fontSize = 11.sp, color = maroon, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                listOf("Fridge", "Box", "Kilo").forEach {
                    Text(
                        it, fontSize = 11.sp, color = maroon, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center, modifier = Modifier.width(50.dp)
                    )
                }
                // Reserves the width of the ✕ column that only item rows have.
                Spacer(Modifier.width(26.dp))
            }
            // When the order is empty, this hint replaces the rows, and the Total row below is
            // skipped as well.
            if (order.isEmpty()) Text(
                "Nothing added yet. Press Add on an item at the left and it appears here.",
                fontSize = 12.sp, color = Color.Gray,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 18.dp)
            )
            // Odd indexes get the lighter grey, so rows alternate starting with white. The
            // displayed number is index + 1, giving 1, 2, 3 and so on.
            order.forEachIndexed { index, p ->
                Row(
                    Modifier.fillMaxWidth().background(
                        if (index % 2 == 1) Color(0xFFF9FAFB) else Color.White
                    ).padding(horizontal = 4.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "${index + 1}", fontSize = 12.sp,
                        modifier = Modifier.width(26.dp)
                    )
                    Text(
                        p.name, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        maxLines = 2, modifier = Modifier.weight(1f)
                    )
                    listOf(p.fridge, p.box, p.kilo).forEach {
                        // A blank or whitespace-only quantity counts as not yet entered and shows
                        // a grey "-". Any other text, numeric or not, is shown bold in indigo.
                        val pending = it.isBlank()
                        Text(
                            it.ifBlank { "-" }, fontSize = 12.sp,
                            fontWeight = if (pending) FontWeight.Normal
                            else FontWeight.ExtraBold,
                            color = if (pending) Color.LightGray else Color(0xFF3730A3),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(50.dp)
                        )
                    }
                    Text("✕", fontSize = 13.sp, color = Color(0xFFB91C1C),
                        fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
                        modifier = Modifier.width(26.dp).clickable {
                            // Sends the item's id together with a transform that clears selected.
                            // Applying it to the stored item and removing unselected items from
                            // order is left to the caller.
                            onChange(p.id) { it.copy(isSelected = false) }
                        })
                }
            }
            if (order.isNotEmpty()) Row(
                Modifier.fillMaxWidth().background(Color(0xFFF3F4F6)).padding(
                    horizontal = 4.dp, vertical = 6.dp
                ), verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Total", fontSize = 12.sp, color = maroon,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f).padding(start = 26.dp)
                )
                // Builds one list of raw strings per quantity column, in the same Fridge, Box,
                // Kilo order as the header, and totals each list on its own.
                listOf(
                    order.map { it.fridge }, order.map { it.box }, order.map { it.kilo }
                ).forEach {
                    Text(
                        poPreviewPaneTotal(it), fontSize = 12.sp, color = maroon,
                        fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center,
                        modifier = Modifier.width(50.dp)
                    )
                }
                // Keeps the Total cells aligned with the quantity columns above, past the ✕
                // column.
                Spacer(Modifier.width(26.dp))
            }
        }
    }
}

// Column total for the Total row: blank values are skipped; "—" when nothing is
// left or any value is not a number.
private fun poPreviewPaneTotal(quantities: List<String>): String {
    // Trimming first means whitespace-only entries are dropped, which matches how isBlank marks
    // pending cells in the rows.
    val values = quantities.map { it.trim() }.filter { it.isNotEmpty() }
    if (values.isEmpty()) return "—"
    // A single non-numeric entry hides the whole total rather than summing only part of the
    // column, so ["2", "abc"] gives "—".
    if (values.any { it.toDoubleOrNull() == null }) return "—"
    val sum = values.sumOf { it.toDouble() }
    // Whole sums print without decimals and others with three places. For example, ["1.5", "2.5"]
    // sums to 4.0 and shows "4", while ["0.25", "1"] sums to 1.25 and shows "1.250".
    return if (sum == sum.toLong().toDouble()) sum.toLong().toString() else "%.3f".format(sum)
}
