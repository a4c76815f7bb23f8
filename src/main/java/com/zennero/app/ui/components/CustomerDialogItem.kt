/*
 * Draws one selectable customer row for a lazy list inside a dialog. The object is built with the
 * customer list and a MutableState shared by all rows. The list calls invoke with each index, and
 * a tap writes that customer's id into the state, so every row recomposes and only the matching
 * one draws the maroon fill and border. Each row shows an initial avatar, the name and phone, then
 * a due pill or a settled label.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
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
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textSecondary

internal class CustomerDialogItem(
    private val items: List<Customer>,
    private val openId: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val c = items[index]
        val isSel = c.id == openId.value
        // Selects this customer in the dialog
        val onClick = remember(c) { { openId.value = c.id } }
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (isSel) primaryMaroon.copy(0.10f) else surfaceSoft)
                .border(1.dp, if (isSel) primaryMaroon else borderLight, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape).background(primaryMaroon.copy(0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // An empty name gives an empty avatar, since take(1) returns an empty string.
                Text(c.name.take(1).uppercase(), color = primaryMaroon, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(c.name, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(c.phone, color = textSecondary, fontSize = 11.sp, maxLines = 1)
            }
            when {
                // The small threshold treats floating-point residue as no debt: a balance of
                // 0.0003 skips the pill and, if the customer has entries, shows Settled instead.
                c.balance > 0.0005 -> DuePill(c.balance)
                // A customer with no entries and no balance above the threshold gets nothing at
                // the end of the row.
                c.entries.isNotEmpty() -> Text("Settled", color = PaidGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                else -> Unit
            }
        }
    }
}
