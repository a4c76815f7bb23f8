/*
 * Dialogs for an ordering and billing screen: a discount entry, a split-bill calculator, a list of
 * held orders, a manager PIN prompt for cancelling items already sent, and checkout with payment
 * mode and cash tender. Each dialog keeps its own input in remembered Compose state and hands
 * results out only through its callbacks. None of them removes itself, so after any callback the
 * caller decides whether the dialog stays shown. Amounts are formatted in Locale.ENGLISH, so the
 * decimal separator stays a dot whatever the device locale. The two private composables draw one
 * held-order row and one payment-mode chip for the public dialogs.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.zennero.app.model.HeldOrder
import com.zennero.app.model.PaymentMode
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textPrimary

import java.util.Locale

@Composable
fun DiscountDialog(totalBeforeDiscount: Double, onDismiss: () -> Unit, onApply: (Double, Double) -> Unit) {
    // Raw text of the field, kept exactly as typed. It is parsed only when Apply is pressed, so
    // partial input such as "1." never causes an error while typing.
    var discountInput by remember { mutableStateOf("") }
    // Chooses how discountInput is read. Switching modes does not clear the input, so a typed 10
    // becomes ten OMR in fixed mode instead of 10 percent.
    var isPercentageMode by remember { mutableStateOf(true) }

    // Turning off the platform default width lets the dialog take the width its content needs
    // instead of the platform's usual limit.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Apply Discount", fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Select discount mode and enter value:", fontSize = 13.sp, color = Color.Gray)
                
                // Mode Toggle Switch
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(surfaceSoft)
                        .padding(4.dp)
                ) {
                    // The two boxes share the row equally through weight and act as a two-way
                    // toggle. Clickable comes after clip so the ripple follows the rounded
                    // corners, and before padding so the padded area is tappable too.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isPercentageMode) primaryMaroon else Color.Transparent)
                            .clickable { 
                                isPercentageMode = true
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Percentage (%)", color = if (isPercentageMode) Color.White else Color.Gray, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (!isPercentageMode) primaryMaroon else Color.Transparent)
                            .clickable { 
                                isPercentageMode = false
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Fixed Amount (OMR)", color = if (!isPercentageMode) Color.White else Color.Gray, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                }

                // Quick selection chips for percentages
                if (isPercentageMode) {
                    // Preset chips appear only in percentage mode. A tap replaces the field text
                    // with the bare number, so tapping 15% sets discountInput to "15", which Apply
                    // then reads as 15 percent.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        listOf(5, 10, 15, 20).forEach { value ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFFDCFCE7))
                                    .clickable { discountInput = value.toString() }
                                    .padding(vertical = 6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("$value%", color = Color(0xFF15803D), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // The number keyboard is only a hint and any text can still be entered. Text that
                // does not parse is treated as zero when Apply is pressed.
                OutlinedTextField(
                    value = discountInput,
                    onValueChange = { discountInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (isPercentageMode) "Enter Discount Percentage" else "Enter Discount Amount") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val inputVal = (discountInput.toDoubleOrNull() ?: 0.0).coerceAtLeast(0.0)
                    val finalDisc = if (isPercentageMode) {
                        (totalBeforeDiscount * inputVal) / 100.0
                    } else {
                        // In fixed mode the typed value is itself the discount, after unparsable
                        // text became 0 and negatives were raised to 0. On a 20.000 subtotal, 5
                        // gives a discount of 5.000 and a stored percentage of 25. Typing 30 gives
                        // a discount capped at 20.000, and the percentage derived from the
                        // uncapped 30 (150) is capped at 100.
                        inputVal
                    }
                    val pctVal = if (isPercentageMode) inputVal else 0.0
                    // Clamp discount so it can't exceed the subtotal
                    val clampedFinalDisc = finalDisc.coerceAtMost(totalBeforeDiscount.coerceAtLeast(0.0))
                    val clampedPctVal = if (isPercentageMode) {
                        // Percentage mode caps the stored percentage at 100, while the amount is
                        // capped at the subtotal on its own. On a 10.000 subtotal, 15 gives 1.500
                        // and 15. Typing 120 gives 12.000, capped to 10.000, and a percentage of
                        // 100.
                        pctVal.coerceAtMost(100.0)
                    } else {
                        // For fixed-value mode, clamp stored percentage to 100 if required
                        if (totalBeforeDiscount > 0.0) {
                            ((finalDisc / totalBeforeDiscount) * 100.0).coerceAtMost(100.0)
                        } else {
                            // With a zero or negative subtotal no percentage can be derived, so
                            // fixed mode reports 0 percent. The amount is then capped at 0 too,
                            // because the subtotal is floored at 0 before the cap.
                            0.0
                        }
                    }
                    onApply(clampedFinalDisc, clampedPctVal)
                },
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) {
                Text("Apply Discount")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}

@Composable
fun SplitBillDialog(grandTotal: Double, onDismiss: () -> Unit) {
    // Starts at 2 and can be set only from the chips 2 through 6, so the per-guest division below
    // never divides by zero.
    var splitCount by remember { mutableIntStateOf(2) }

    // The dialog only shows figures. It passes nothing back, and its single button just calls
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Split Bill Calculator", fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Three decimal places match how the other dialogs show OMR amounts.
                Text("Total Amount: OMR ${String.format(Locale.ENGLISH, "%.3f", grandTotal)}", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = primaryMaroon)
                Text("Select number of guests/ways to split:", fontSize = 12.sp, color = Color.Gray)

                // Split counter triggers
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each chip compares its own count with splitCount to pick its colours, so
                    // exactly one chip is highlighted at a time.
                    listOf(2, 3, 4, 5, 6).forEach { splits ->
                        val isSelected = splits == splitCount
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isSelected) primaryMaroon else surfaceSoft)
                                .clickable { splitCount = splits }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("$splits Way", color = if (isSelected) Color.White else textPrimary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF9C3))
                ) {
                    // Recomputed on every recomposition from grandTotal and splitCount. For
                    // example, 10.000 split 3 ways is 3.3333…, shown as 3.333, so three shown
                    // shares add up to 9.999.
                    val splitValue = grandTotal / splitCount.toDouble()
                    Column(
                        modifier = Modifier.padding(16.dp).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("PER GUEST PAYMENT", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.Gray)
                        Text("OMR ${String.format(Locale.ENGLISH, "%.3f", splitValue)}", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = primaryMaroon)
                        Text("for each of $splitCount people", fontSize = 11.sp, color = Color.Gray)
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) {
                Text("Close")
            }
        }
    )
}

@Composable
fun HoldOrderDialog(
    heldOrders: List<HeldOrder>,
    onDismiss: () -> Unit,
    onResumeOrder: (HeldOrder) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Held Orders Hub", fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            if (heldOrders.isEmpty()) {
                // An empty list shows only this message and no list at all.
                Text("No orders are currently on hold.", fontSize = 13.sp, color = Color.Gray)
            } else {
                // The fixed 250 dp height bounds the lazy list inside the dialog. The list scrolls
                // when the held orders need more room.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(250.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by order id, so Compose keeps each row tied to its order when
                    // the list changes. Ids must be unique, because a lazy list throws on
                    // duplicate keys.
                    items(heldOrders, key = { it.id }) { holdOrder ->
                        HeldOrderItem(
                            order = holdOrder,
                            onResume = onResumeOrder
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        }
    )
}

/**
 * A waiter's cancel of items already sent, waiting for a manager: [onApprove] takes the PIN and
 * tells whether it was accepted; a refused PIN is said and the dialog stays.
 */
@Composable
fun CancelApprovalDialog(onApprove: (String) -> Boolean, onDismiss: () -> Unit) {
    // The PIN text as typed. It is not cleared after a refusal, so the manager edits or retypes
    // it.
    var pin by remember { mutableStateOf("") }
    // Set only from the result of onApprove and cleared by any edit of the field, so the error
    // line always refers to the last submitted PIN.
    var wrong by remember { mutableStateOf(false) }
    // Every press of Approve calls onApprove again. A true result only clears the error; closing
    // the dialog after an approval is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Manager approval", fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("A waiter is cancelling items already sent to the kitchen.", fontSize = 13.sp)
                // NumberPassword asks for a numeric keypad and the transformation masks each shown
                // character. The stored text is still the plain PIN that is passed to onApprove.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it; wrong = false },
                    label = { Text("Manager PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                if (wrong) Text("Wrong PIN", color = Color(0xFFB91C1C), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = {
            Button(
                onClick = { wrong = !onApprove(pin) },
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) { Text("Approve") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Dismiss") } }
    )
}

/** One held order in [HoldOrderDialog]: its table, items, time and total, with Resume. */
@Composable
private fun HeldOrderItem(order: HeldOrder, onResume: (HeldOrder) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(surfaceSoft)
            .border(1.dp, borderLight, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take the remaining width, which keeps the Resume button
        // at its natural size at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(order.tableName, fontWeight = FontWeight.Bold, color = textPrimary)
            // The count sums quantities across lines rather than counting lines: lines with
            // quantities 3 and 1 show "4 items". The timestamp is printed through its string form
            // as stored.
            Text("${order.items.sumOf { it.quantity }} items · ${order.timestamp}", fontSize = 12.sp, color = Color.Gray)
            // The total has three decimals but no OMR prefix, unlike the amounts in the other
            // dialogs.
            Text(String.format(java.util.Locale.ENGLISH, "%.3f", order.grandTotal), fontSize = 13.sp, color = primaryMaroon)
        }
        // Pressing Resume hands this order back unchanged through the callback passed down from
        // HoldOrderDialog.
        Button(
            onClick = { onResume(order) },
            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
        ) { Text("Resume") }
    }
}

@Composable
fun PaymentDialog(
    grandTotal: Double,
    onDismiss: () -> Unit,
    onConfirmPayment: (PaymentMode, Double) -> Unit
) {
    // Cash is preselected, so the tender field and the shortfall check apply until another mode is
    // chosen.
    var selectedMode by remember { mutableStateOf(PaymentMode.CASH) }
    var amountTenderedInput by remember { mutableStateOf("") }

    // An empty or unparsable field counts as paying exactly the total, so with nothing typed the
    // change is 0.000 and cash is not short. With a total of 10.000, typing 12 gives a change of
    // 2.000. Typing 9.9996 is not short either, because 9.9996 + 0.0005 = 10.0001, which is not
    // below 10. These values are recomputed from the current state on every recomposition.
    val parsedTendered = amountTenderedInput.toDoubleOrNull() ?: grandTotal
    // Change is floored at zero
    val changeToReturn = (parsedTendered - grandTotal).coerceAtLeast(0.0)
    // Cash counts as short only beyond a tolerance of 0.0005
    val isInadequateCash = selectedMode == PaymentMode.CASH && (parsedTendered + 0.0005) < grandTotal

    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Checkout & Settlement", fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Payable summary
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Total Payable:", fontSize = 14.sp)
                    // The payable total sits in its own row with the label at the start and the
                    // amount at the end.
                    Text("OMR ${String.format(Locale.ENGLISH, "%.3f", grandTotal)}", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = primaryMaroon)
                }

                HorizontalDivider(color = borderLight)

                // Choose Mode
                Text("Select Payment Method:", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                // One chip per mode, each writing selectedMode when tapped. The chips share the
                // row width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    PaymentModeChip(
                        mode = PaymentMode.CASH,
                        icon = Icons.Default.Money,
                        isSelected = selectedMode == PaymentMode.CASH,
                        onClick = { selectedMode = PaymentMode.CASH },
                        modifier = Modifier.weight(1f)
                    )

                    PaymentModeChip(
                        mode = PaymentMode.CARD,
                        icon = Icons.Default.CreditCard,
                        isSelected = selectedMode == PaymentMode.CARD,
                        onClick = { selectedMode = PaymentMode.CARD },
                        modifier = Modifier.weight(1f)
                    )

                    PaymentModeChip(
                        mode = PaymentMode.UPI,
                        icon = Icons.Default.Nfc,
                        isSelected = selectedMode == PaymentMode.UPI,
                        onClick = { selectedMode = PaymentMode.UPI },
                        modifier = Modifier.weight(1f)
                    )

                }

                // Mode specifics
                if (selectedMode == PaymentMode.CASH) {
                    // The cash section is shown only in cash mode. amountTenderedInput is kept
                    // when the mode changes, so a value typed in cash mode is still what
                    // parsedTendered reports after switching to card.
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Quick Cash Tender:", fontSize = 11.sp, color = Color.Gray)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The first chip is the exact total. A tap fills the field with three
                            // decimals, but the label rounds to whole units: a total of 12.350
                            // shows "OMR 12" yet fills in 12.350.
                            listOf(grandTotal, 10.0, 20.0, 50.0).forEach { quickAmt ->
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(borderLight)
                                        .clickable { amountTenderedInput = String.format(Locale.ENGLISH, "%.3f", quickAmt) }
                                        .padding(vertical = 6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("OMR ${String.format(Locale.ENGLISH, "%.0f", quickAmt)}", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }

                        OutlinedTextField(
                            value = amountTenderedInput,
                            onValueChange = { v -> amountTenderedInput = v },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Cash Tendered (OMR)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text("Change Return:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            // Change is shown even while cash is short; it then reads 0.000
                            // because of the floor above.
                            Text(
                                text = "OMR ${String.format(Locale.ENGLISH, "%.3f", changeToReturn)}",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF047857)
                            )
                        }

                        // This warning uses the same flag that disables the confirm button below.
                        if (isInadequateCash) {
                            Text("Tendered cash is less than the total payable.", color = Color(0xFFB91C1C), fontSize = 12.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            val isUpiNotAccurate = selectedMode == PaymentMode.UPI
            Button(
                onClick = {
                    if (!isInadequateCash && !isUpiNotAccurate) {
                        // Confirm is enabled only when cash is not short and the mode is not UPI,
                        // so UPI can be selected but never confirmed; the same test also guards
                        // the click itself. The tendered amount is sent for every mode, so for
                        // card it is the parsed field value or, failing that, the total.
                        onConfirmPayment(selectedMode, parsedTendered)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = if (isInadequateCash || isUpiNotAccurate) Color.Gray else primaryMaroon),
                enabled = !isInadequateCash && !isUpiNotAccurate
            ) {
                Text("Confirm Printing")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text("Go Back")
            }
        }
    )
}

@Composable
private fun PaymentModeChip(
    mode: PaymentMode,
    icon: ImageVector,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Selection changes the fill, the border width and the border colour together. Clip,
    // background and border share one 8 dp shape so fill and outline line up, and clickable comes
    // before padding so the whole chip is tappable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) primaryMaroon else surfaceSoft)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) primaryMaroon else borderLight,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable { onClick() }
            .padding(vertical = 8.dp, horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // mode.label serves both as the icon's accessibility description and as the visible
            // caption below it.
            Icon(
                imageVector = icon,
                contentDescription = mode.label,
                tint = if (isSelected) Color.White else primaryMaroon
            )
            Text(
                text = mode.label,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = if (isSelected) Color.White else textPrimary
            )
        }
    }
}
