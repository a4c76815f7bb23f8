/*
 * Builds the card-amount box of the payment form. It is an AmountBox bound to the caller's card
 * text state, with quick chips that overwrite that state and, for Full, also the cash state. All
 * writes go straight into the caller-owned MutableState objects, and the keyboard done action
 * calls pay.
 */
package com.zennero.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

private class PaymentEntryCardBox(
    private val cardFocus: FocusRequester,
    private val pay: () -> Unit,
    private val cardText: MutableState<TextFieldValue>,
    private val grandTotal: Double,
    private val cash: Double,
    private val cashText: MutableState<TextFieldValue>
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        AmountBox(
            modifier = modifier,
            label = "Card",
            icon = Icons.Default.CreditCard,
            color = CardBlue,
            value = cardText.value,
            onValueChange = remember { { cardText.value = it } },
            requester = cardFocus,
            onDone = pay
        ) {
            // The lambda is remembered per grandTotal and cash so it never uses stale amounts. The
            // result is the remainder clamped at zero: total 30 with cash 12.5 gives 17.5, and
            // cash 40 gives 0.
            QuickChip("Rest on card", CardBlue, remember(grandTotal, cash) {
                {
                    cardText.value = field(r3((grandTotal - cash).coerceAtLeast(0.0)))
                }
            })
            QuickChip("Full", CardBlue, remember(grandTotal) {
                {
                    cardText.value = field(grandTotal)
                    // Cash is zeroed so that card alone covers the total, rather than card plus
                    // cash exceeding it.
                    cashText.value = field(0.0)
                }
            })
            QuickChip("Clear", Color.Gray, remember {
                { cardText.value = field(0.0) }
            })
        }
    }
}

/** The card box for PaymentEntryDialogBoxContent, laid out by the modifier it is given. */
internal fun paymentCardBox(
    cardFocus: FocusRequester,
    pay: () -> Unit,
    cardText: MutableState<TextFieldValue>,
    grandTotal: Double,
    cash: Double,
    cashText: MutableState<TextFieldValue>
): @Composable (Modifier) -> Unit {
    val box = PaymentEntryCardBox(cardFocus, pay, cardText, grandTotal, cash, cashText)
    return { modifier -> box(modifier) }
}
