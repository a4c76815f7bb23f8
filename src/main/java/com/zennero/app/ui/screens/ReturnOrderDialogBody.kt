/*
 * Renders the body of a return dialog for one order: a per-line picker of how many units come
 * back, an optional reason, a supervisor PIN field when needsPin is set, a refund banner and any
 * error message. The quantities, reason, PIN and error live in the caller's state holders, and
 * this composable only reads and writes them, so each edit triggers a recomposition that redraws
 * the counts and buttons. The refund and backSub amounts and the all flag arrive precomputed;
 * nothing here derives them from the chosen quantities. Edits to quantities or the PIN reset
 * errorState to null, so a stale message disappears.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.surfaceSoft

/**
 * quantities maps an index in order.itemsList to the units being returned; an absent key counts as
 * zero. Labels and error keys pass through Localization.get with currentLanguage.
 */
@Composable
internal fun ReturnOrderDialogBody(
    order: OrderRecord,
    quantities: SnapshotStateMap<Int, Int>,
    reasonState: MutableState<String>,
    pinState: MutableState<String>,
    needsPin: Boolean,
    errorState: MutableState<String?>,
    refund: Double,
    backSub: Double,
    red: Color,
    currentLanguage: String,
    itemName: (String) -> String,
    formatMoney: (Double) -> String,
    all: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // item picker header
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Localization.get("How many of each item come back?", currentLanguage), fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // When all is true this empties the map; otherwise it sets every line to its sold
            // quantity, so lines sold 2 and 5 become {0=2, 1=5}. The button label flips between
            // Clear and All on the same flag.
            TextButton(onClick = {
                if (all) quantities.clear() else order.itemsList.forEachIndexed { i, it -> quantities[i] = it.quantity }
                errorState.value = null
            }) { Text(if (all) Localization.get("Clear", currentLanguage) else Localization.get("All", currentLanguage), color = red, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
        }
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(surfaceSoft, RoundedCornerShape(8.dp)).border(1.dp, borderLight, RoundedCornerShape(8.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            order.itemsList.forEachIndexed { index, item ->
                val take = quantities[index] ?: 0
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(itemName(item.name), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text("${Localization.get("Sold", currentLanguage)} ${item.quantity} × OMR ${formatMoney(item.unitPrice)}", fontSize = 11.sp, color = Color.Gray)
                    }
                    IconButton(
                        onClick = { if (take > 0) quantities[index] = take - 1; errorState.value = null },
                        enabled = take > 0, modifier = Modifier.size(36.dp)
                    ) { Icon(Icons.Default.Remove, contentDescription = null) }
                    Text("$take", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = if (take > 0) red else Color.Gray, modifier = Modifier.widthIn(min = 28.dp), textAlign = TextAlign.Center)
                    // The increment stops at the sold quantity: with item.quantity 3 and take 3,
                    // the button is disabled.
                    IconButton(
                        onClick = { if (take < item.quantity) quantities[index] = take + 1; errorState.value = null },
                        enabled = take < item.quantity, modifier = Modifier.size(36.dp)
                    ) { Icon(Icons.Default.Add, contentDescription = null) }
                }
            }
        }

        OutlinedTextField(
            value = reasonState.value, onValueChange = { reasonState.value = it.take(120) },
            label = { Text(Localization.get("Reason (optional)", currentLanguage)) },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        if (needsPin) {
            OutlinedTextField(
                value = pinState.value, onValueChange = { pinState.value = it.filter { ch -> ch.isDigit() }.take(4); errorState.value = null },
                label = { Text(Localization.get("Supervisor PIN", currentLanguage)) },
                supportingText = { Text(Localization.get("Needed for this return", currentLanguage)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
        }

        // refund banner
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Color(0xFFFEF2F2), RoundedCornerShape(8.dp)).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(Localization.get(if (all) "Bill will be cancelled" else "Give back to the customer", currentLanguage), color = red, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The cash drawer note shows only when the payment mode matches Cash ignoring case
                // (for example "cash") and backSub is positive.
                if (order.paymentMode.equals("Cash", true) && backSub > 0.0) Text(Localization.get("Comes out of the cash drawer", currentLanguage), fontSize = 11.sp, color = Color.Gray)
            }
            // Shows the refund passed in, not a sum recomputed from the chosen quantities.
            Text("OMR ${formatMoney(refund)}", color = red, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        // The error string is used as a lookup key for Localization.get, so callers set
        // untranslated text here.
        errorState.value?.let { Text(Localization.get(it, currentLanguage), color = red, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}
