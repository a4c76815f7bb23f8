/*
 * Renders the body of a return-order dialog: a per-line stepper for how many units come back, a
 * reason field, an optional manager PIN field, a refund summary and any error text. Every editable
 * value lives in a Compose state object passed in by the caller, so the dialog only reads and
 * writes those objects and recomposes when they change. The refund and backSub values arrive
 * already computed and are only displayed here. Return quantities are kept in qty, keyed by each
 * item's index in order.itemsList. Every edit to a quantity or to the PIN sets errorState back to
 * null, so an old error disappears as soon as the user changes something.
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
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.SurfaceSoft

/**
 * Holds the dialog's inputs as constructor values so that invoke can draw them. In qty, each item
 * index maps to the number of units being returned, and an index with no entry counts as zero.
 */
internal class ReturnOrderDialogBodyCopy(
    val reasonState: MutableState<String>,
    val needsPin: Boolean,
    val pinState: MutableState<String>,
    val errorState: MutableState<String?>,
    val currentLanguage: String,
    val all: Boolean,
    val qty: SnapshotStateMap<Int, Int>,
    val order: OrderRecord,
    val red: Color,
    val itemName: (String) -> String,
    val formatMoney: (Double) -> String,
    val refund: Double,
    val backSub: Double
) {
    /**
     * The invoke operator lets an instance be called like a composable function, as
     * ReturnOrderDialogBodyCopy(...)() inside another composable.
     */
    @Composable
    operator fun invoke() {
            Column(modifier = Modifier
                .fillMaxWidth()
                .touchVerticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Per-item return quantities; the button refills or clears them.
                Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        Localization.get("How many of each item come back?", currentLanguage),
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // When all is true, the map is emptied so every row reads 0. Otherwise each
                    // index is set to its full sold quantity, so lines sold 3 and 1 become qty
                    // {0:3, 1:1}.
                    TextButton(onClick = {
                        if (all) qty.clear()
                        else order.itemsList.forEachIndexed { i, it -> qty[i] = it.quantity }
                        errorState.value = null
                    }) { Text(Localization.get("Reset", currentLanguage)) }
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(SurfaceSoft, RoundedCornerShape(8.dp))
                        .border(1.dp, BorderLight, RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The indexes from forEachIndexed are the qty keys, so a stored count matches
                    // its row only while itemsList keeps the same order.
                    order.itemsList.forEachIndexed { i, item ->
                        val back = qty[i] ?: 0
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(itemName(item.name), fontWeight = FontWeight.Medium, fontSize = 13.sp)
                                Text(
                                    "${Localization.get("Sold", currentLanguage)} ${item.quantity} × OMR ${formatMoney(item.unitPrice)}",
                                    color = Color.Gray,
                                    fontSize = 11.sp
                                )
                            }
                            // The guard and the enabled flag together keep the count from going
                            // below zero. The value of back is the one read during this
                            // composition.
                            IconButton(
                                onClick = { if (back > 0) qty[i] = back - 1; errorState.value = null },
                                modifier = Modifier.size(36.dp),
                                enabled = back > 0
                            ) { Text("-") }
                            Text(
                                back.toString(),
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 16.sp,
                                color = if (back > 0) red else Color.Gray,
                                modifier = Modifier.widthIn(min = 28.dp),
                                textAlign = TextAlign.Center
                            )
                            // The upper bound is the sold quantity. With item.quantity 2, pressing
                            // + at a count of 2 does nothing, and the button is disabled at that
                            // point.
                            IconButton(
                                onClick = { if (back < item.quantity) qty[i] = back + 1; errorState.value = null },
                                modifier = Modifier.size(36.dp),
                                enabled = back < item.quantity
                            ) { Text("+") }
                        }
                    }
                }
                // Input longer than 120 characters, pasted text included, is cut to its first 120
                // characters.
                OutlinedTextField(value = reasonState.value, onValueChange = { reasonState.value = it.take(120) }, modifier = Modifier.fillMaxWidth(), label = { Text(Localization.get("Reason", currentLanguage)) }, singleLine = true)
                if (needsPin) {
                    // Non-digits are dropped before the four-character cap, so typing 12a345
                    // stores 1234. The field also masks the digits and requests a numeric password
                    // keyboard.
                    OutlinedTextField(value = pinState.value, onValueChange = { pinState.value = it.filter { ch -> ch.isDigit() }.take(4); errorState.value = null }, modifier = Modifier.fillMaxWidth(), label = { Text(Localization.get("Manager PIN", currentLanguage)) }, supportingText = { Text(Localization.get("Needed to approve the return", currentLanguage)) }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
                }
                // Refund summary.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFEF2F2), RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            Localization.get(if (all) "Bill will be cancelled" else "Give back to the customer", currentLanguage),
                            color = red,
                            fontWeight = FontWeight.Bold,
                            fontSize = 13.sp
                        )
                        // The cash-drawer note shows only when the payment mode is Cash in any
                        // letter case, or exactly Cash + Card, and backSub is above zero.
                        if ((order.paymentMode.equals("Cash", true) || order.paymentMode == "Cash + Card") && backSub > 0) {
                            Text(
                                Localization.get("Comes out of the cash drawer", currentLanguage),
                                color = Color.Gray,
                                fontSize = 11.sp
                            )
                        }
                    }
                    Text(
                        "OMR ${formatMoney(refund)}",
                        color = red,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 18.sp
                    )
                }
                // The error value is used as a localization key and translated before it is shown.
                errorState.value?.let { err ->
                    Text(Localization.get(err, currentLanguage), color = red, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
            }
    }
}
