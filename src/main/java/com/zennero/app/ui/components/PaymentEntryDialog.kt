/*
 * Shows a dialog for settling a bill total in cash, by card, or split between both, and hands the
 * two amounts to a callback once they cover the bill. Each box's text is kept as TextFieldValue
 * state. On every recomposition that text is parsed and rounded to three decimals. From it the
 * code derives the cash still due, the amount left to pay and the change to give. These values
 * drive the summary banner, the confirm button's label and enabled state, and the Enter key, which
 * all share one pay lambda. Small private composables draw each input box, its quick-fill chips
 * and the summary lines.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

/**
 * Shared by the CASH box, its chips and the cash summary line, so the cash method is shown in one
 * color throughout.
 */
internal val CashGreen = Color(0xFF15803D)
internal val CardBlue = Color(0xFF1D4ED8)

/**
 * Always prints exactly three decimals. The fixed English locale keeps the separator a dot on any
 * device, so 1.5 becomes 1.500.
 */
private fun omr(value: Double): String = String.format(Locale.ENGLISH, "%.3f", value)

/**
 * Turns a comma into a dot so either separator works. Blank or unparsable text, such as "1.2.3",
 * counts as zero rather than throwing.
 */
private fun parseAmount(text: String): Double =
    text.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

/**
 * Rounds to three decimals so later comparisons use the same value omr would show; 0.1 + 0.2 comes
 * back as 0.3 here.
 */
internal fun r3(value: Double): Double = Math.round(value * 1000.0) / 1000.0

// Amount as editable text with everything selected, so typing replaces it.
internal fun field(v: Double): TextFieldValue {
    // Zero or negative gives an empty box, so the 0.000 placeholder shows instead of a
    // typed-looking zero.
    val text = if (v <= 0.0) "" else omr(v)
    return TextFieldValue(text = text, selection = TextRange(0, text.length))
}

/**
 * Payment dialog with two input boxes — CASH (green) and CARD (blue).
 * [startWithCard] decides which box the full total starts in: true = CARD is prefilled
 * with the total; false = CASH. Whatever is prefilled can be edited; the other box can
 * also be filled to split the bill. Paying is blocked while the card amount is more
 * than the bill or something is still left to pay.
 */
@Composable
fun PaymentEntryDialog(
    grandTotal: Double,
    startWithCard: Boolean,
    printBill: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (cashReceived: Double, card: Double) -> Unit
) {
    // Which box gets the prefilled total: CASH unless startWithCard is set.
    val cashState = remember { mutableStateOf(field(if (startWithCard) 0.0 else grandTotal)) }
    val cashText by cashState
    // Both states are remembered without keys, so a later change to grandTotal or startWithCard
    // while the dialog stays shown does not refill the boxes.
    val cardState = remember { mutableStateOf(field(if (startWithCard) grandTotal else 0.0)) }
    val cardText by cardState

    // Each requester is attached to its text field inside AmountBox through focusRequester.
    val cashFocus = remember { FocusRequester() }
    val cardFocus = remember { FocusRequester() }
    // Jump the cursor into whichever box holds the prefill, ready to type an override.
    LaunchedEffect(Unit) {
        // runCatching keeps a failed focus request from crashing the dialog; the box then simply
        // starts unfocused.
        runCatching { (if (startWithCard) cardFocus else cashFocus).requestFocus() }
    }

    // Read afresh from the current text on every recomposition, so every figure below always
    // matches what is typed.
    val cash = r3(parseAmount(cashText.text))
    val card = r3(parseAmount(cardText.text))
    // The 0.0005 margin is half of the smallest shown unit, so values equal at three decimals
    // count as equal; 5.000 on card for a 5.000 bill is not too much.
    val cardTooMuch = card > grandTotal + 0.0005
    // Cash only has to cover what the card leaves. A 10.000 bill with 4.000 on card gives cashDue
    // 6.000, and clamping keeps it at zero when the card exceeds the bill.
    val cashDue = r3((grandTotal - card).coerceAtLeast(0.0))
    // With cashDue 6.000, cash 5.000 leaves 1.000 remaining, and cash 10.000 leaves 0.000; both
    // values are clamped at zero, so remaining and change are never above zero together.
    val remaining = r3((cashDue - cash).coerceAtLeast(0.0))
    // Continuing the example, cash 10.000 against cashDue 6.000 gives change 4.000, while cash
    // 5.000 gives 0.000.
    val change = r3((cash - cashDue).coerceAtLeast(0.0))
    // Extra cash is allowed and shown as change, but the card may not exceed the bill and the cash
    // must reach cashDue within the rounding margin.
    val canPay = !cardTooMuch && remaining <= 0.0005

    // The label names only the methods that carry part of the bill. The card test comes first, so
    // a zero bill with nothing entered reads Cash.
    val modeText = when {
        card <= 0.0005 -> "Cash"
        cashDue <= 0.0005 -> "Card"
        else -> "Cash + Card"
    }
    // Enter (from either box) pays when it's valid.
    val pay = remember(canPay, onConfirm, cash, card) {
        { if (canPay) onConfirm(cash, card) }
    }

    // The dialog keeps no shown or hidden state of its own; tapping outside or Cancel calls
    // onDismiss, and paying calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Take Payment", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp,
                    modifier = Modifier.weight(1f))
                // printBill only controls this badge; it has no other effect inside the dialog.
                if (!printBill) {
                    Text(
                        "No Bill", fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        color = Color(0xFFB45309),
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFFFEF3C7))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Bill total
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFEEF2FF))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Bill Total", fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        color = Color(0xFF3730A3), modifier = Modifier.weight(1f))
                    Text("OMR ${omr(grandTotal)}", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFF1E1B4B))
                }

                // BoxWithConstraints supplies the width available to the two boxes, which decides
                // below whether they are stacked or placed side by side.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    PaymentEntryDialogBoxContent(
                        cashFocus = cashFocus,
                        pay = pay,
                        cashText = cashState,
                        cashDue = cashDue,
                        cash = cash,
                        cardFocus = cardFocus,
                        cardText = cardState,
                        grandTotal = grandTotal
                    )
                }

                // Live summary of what has been entered and what is left.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // These lines show the parsed, rounded amounts, so text typed as "2,5" appears
                    // here as 2.500.
                    SummaryRow("Cash received", "OMR ${omr(cash)}", CashGreen)
                    SummaryRow("Card", "OMR ${omr(card)}", CardBlue)
                    Spacer(Modifier.height(4.dp))
                    // Only one banner shows, checked in this order: card over the bill, then any
                    // unpaid remainder, then change, else paid in full. With a 5.000 bill, 6.000
                    // card and 2.000 cash, only the card warning appears.
                    when {
                        cardTooMuch -> BigLine(
                            "Card is more than the bill", "",
                            Color(0xFFB91C1C), Color(0xFFFEE2E2)
                        )
                        remaining > 0.0005 -> BigLine(
                            "Still to pay", "OMR ${omr(remaining)}",
                            Color(0xFFB91C1C), Color(0xFFFEE2E2)
                        )
                        change > 0.0005 -> BigLine(
                            "Give change", "OMR ${omr(change)}",
                            Color(0xFF15803D), Color(0xFFDCFCE7)
                        )
                        else -> BigLine(
                            "Paid in full", "✓",
                            Color(0xFF15803D), Color(0xFFDCFCE7)
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = pay,
                enabled = canPay,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF15803D))
            ) { Text(modeText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** One payment box: colored frame + label, big numeric input, quick-amount chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AmountBox(
    modifier: Modifier,
    label: String,
    icon: ImageVector,
    color: Color,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    requester: FocusRequester,
    onDone: () -> Unit,
    chips: @Composable () -> Unit
) {
    // Clipping comes before the background, so the faint tint is cut to the same rounded shape as
    // the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(BorderStroke(1.5.dp, color.copy(alpha = 0.35f)), RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.05f))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label next to the icon already names the box, so the icon has no content
            // description.
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = color)
        }
        // Edits containing anything other than digits, dots or commas are dropped, and the field
        // keeps its previous value. Only characters are checked, so text such as "1.2.3" still
        // passes and parseAmount then reads it as zero.
        OutlinedTextField(
            value = value,
            onValueChange = { v -> if (v.text.all { it.isDigit() || it == '.' || it == ',' }) onValueChange(v) },
            modifier = Modifier.fillMaxWidth().focusRequester(requester),
            singleLine = true,
            textStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
            placeholder = { Text("0.000") },
            prefix = { Text("OMR ") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() })
        )
        // FlowRow wraps chips onto another line when the box is too narrow, as can happen with the
        // three card chips in a stacked or narrow layout.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) { chips() }
    }
}

/**
 * A small tappable label for the quick-fill actions. clickable comes before padding, so the padded
 * area also responds to taps.
 */
@Composable
internal fun QuickChip(label: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) { Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = color) }
}

/**
 * A plain label and value pair for the summary block.
 */
@Composable
private fun SummaryRow(label: String, value: String, valueColor: Color) {
    // The weighted label takes all spare width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label, fontSize = 13.sp, color = Color(0xFF475569),
            modifier = Modifier.weight(1f)
        )
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = valueColor)
    }
}

/**
 * A highlighted banner with a message on the left and a figure or mark on the right; callers pass
 * an empty right side when there is no figure.
 */
@Composable
private fun BigLine(left: String, right: String, fg: Color, bg: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(left, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = fg,
            modifier = Modifier.weight(1f))
        // The right side uses a larger size than the left, so the amount stands out from the
        // message.
        Text(right, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = fg)
    }
}
