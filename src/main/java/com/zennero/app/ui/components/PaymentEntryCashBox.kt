/*
 * Builds the cash-received box of the payment form. It is an AmountBox bound to the caller's cash
 * text state, with quick chips that replace the amount, add to it or clear it. Each chip writes
 * into the shared MutableState, and the keyboard done action calls pay.
 */
package com.zennero.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Money
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

private class PaymentEntryCashBox(
    private val cashFocus: FocusRequester,
    private val pay: () -> Unit,
    private val cashText: MutableState<TextFieldValue>,
    private val cashDue: Double,
    private val cash: Double
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        AmountBox(
            modifier = modifier,
            label = "Cash Received",
            icon = Icons.Default.Money,
            color = CashGreen,
            value = cashText.value,
            onValueChange = remember { { cashText.value = it } },
            requester = cashFocus,
            onDone = pay
        ) {
            // Exact sets cash to cashDue. The key is cashDue so the chip tracks the current amount
            // owed.
            QuickChip("Exact", CashGreen, remember(cashDue) { { cashText.value = field(cashDue) } })
            for (step in listOf(1.0, 5.0, 10.0, 20.0, 50.0)) {
                // Each chip adds its step to the current cash, so cash 12 then "+5" gives 17. It
                // is keyed on cash, so it is rebuilt after every change and repeated taps keep
                // adding.
                QuickChip("+${step.toInt()}", CashGreen, remember(cash, step) {
                    { cashText.value = field(r3(cash + step)) }
                })
            }
            QuickChip("Clear", Color.Gray, remember {
                { cashText.value = field(0.0) }
            })
        }
    }
}

/** The cash box for PaymentEntryDialogBoxContent, laid out by the modifier it is given. */
internal fun paymentCashBox(
    cashFocus: FocusRequester,
    pay: () -> Unit,
    cashText: MutableState<TextFieldValue>,
    cashDue: Double,
    cash: Double
): @Composable (Modifier) -> Unit {
    val box = PaymentEntryCashBox(cashFocus, pay, cashText, cashDue, cash)
    return { modifier -> box(modifier) }
}
