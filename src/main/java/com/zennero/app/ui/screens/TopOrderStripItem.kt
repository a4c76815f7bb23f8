/*
 * Draws one row of an order list: the item name with an optional note, then either a sent label or
 * a remove button, the quantity with an increment button, and the line total, followed by a
 * divider. The class holds the item list, the view model, the row height and the language, and
 * each call with an index draws items[idx]. The count from vm.sentUnitsOf decides which of the
 * sent label and the remove button appears. Taps call vm.removeItem or vm.updateItemQty, so the
 * row only changes once the view model updates its state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

// State: items, vm, rowH, lang
class TopOrderStripItem(private val items: List<OrderItem>, private val vm: PosViewModel, private val rowH: Dp, private val lang: String) {
    /**
     * idx must be a valid index into items, since items[idx] throws IndexOutOfBoundsException
     * otherwise.
     */
    @Composable operator fun invoke(scope: LazyItemScope, idx: Int) {
        val item = items[idx]
        // sentUnits is read once per composition and drives both checks below, so exactly one of
        // the sent label and the remove button shows: 0 gives the button, and 2 gives the label.
        val sentUnits = vm.sentUnitsOf(item)
        Row(
            Modifier
                .fillMaxWidth()
                .height(rowH)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the name column all the width left after the fixed-size controls, so
            // a long name is cut with an ellipsis instead of pushing the price off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    Localization.itemName(item.menuItem, lang),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A note that is empty or only whitespace shows no note line.
                if (item.notes.isNotBlank()) {
                    Text(
                        "Note: ${item.notes}",
                        color = Color(0xFFA16207),
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                }
            }
            if (sentUnits > 0) {
                Text(
                    "sent  ",
                    color = Color(0xFF15803D),
                    fontSize = 10.sp
                )
            }
            // This condition is the exact complement of the one above, so removal is offered only
            // while no units have been sent.
            if (sentUnits <= 0) {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(surfaceSoft)
                        .clickable { vm.removeItem(item) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "−",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
            // The count has no minus control of its own; the button to its left removes the whole
            // item instead.
            Text(
                item.quantity.toString(),
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 10.dp)
            )
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(surfaceSoft)
                    .clickable {
                        // The new quantity is computed from the item captured in this composition,
                        // so quantity 3 requests 4.
                        vm.updateItemQty(item, item.quantity + 1)
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "+",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and
            // %.3f rounds to three places, so 2.5 shows as 2.500.
            Text(
                java.lang.String.format(Locale.ENGLISH, "%.3f", item.totalPrice),
                modifier = Modifier.width(76.dp),
                color = primaryMaroon,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }
        // The divider is emitted after the row, so every item, the last one included, is followed
        // by a line.
        HorizontalDivider(color = borderLight)
    }
}
