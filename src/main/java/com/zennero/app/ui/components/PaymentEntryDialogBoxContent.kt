/*
 * Lays out the payment dialog's cash and card entry boxes. Both boxes are built first from the
 * shared pay action and cash state, and the width of the enclosing BoxWithConstraints then decides
 * whether they stack or sit side by side.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
fun BoxWithConstraintsScope.PaymentEntryDialogBoxContent(
    cashFocus: FocusRequester,
    pay: () -> Unit,
    cashText: MutableState<TextFieldValue>,
    cashDue: Double,
    cash: Double,
    cardFocus: FocusRequester,
    cardText: MutableState<TextFieldValue>,
    grandTotal: Double
) {
    // The cash box is measured against cashDue.
    val cashBox = paymentCashBox(
        cashFocus = cashFocus,
        pay = pay,
        cashText = cashText,
        cashDue = cashDue,
        cash = cash
    )
    // The card box is measured against grandTotal. It also receives both cash and cashText, so
    // card entry can take the cash already entered into account.
    val cardBox = paymentCardBox(
        cardFocus = cardFocus,
        pay = pay,
        cardText = cardText,
        grandTotal = grandTotal,
        cash = cash,
        cashText = cashText
    )

    // Narrow dialogs stack the two boxes, wider ones place them side by side.
    if (maxWidth < 440.dp) {
        // At 400dp, for example, each box takes the full 400dp, with a 10dp gap between them.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            cashBox(Modifier.fillMaxWidth())
            cardBox(Modifier.fillMaxWidth())
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Equal weights split the width left after the 10dp gap, so at 500dp each box gets
            // 245dp.
            cashBox(Modifier.weight(1f))
            cardBox(Modifier.weight(1f))
        }
    }
}
