/*
 * Renders the body of a dialog that moves a recorded order's bill from its current payment mode to
 * another. The caller owns all three MutableState holders, so the choice, typed PIN and error
 * survive recomposition and can be read when the dialog confirms. This composable only reads and
 * writes them. Payment options wrap across rows, a PIN field appears only when needsPin is true,
 * and any error text is shown last.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChangePaymentDialogContent(
    order: OrderRecord,
    needsPin: Boolean,
    pinState: MutableState<String>,
    errorState: MutableState<String?>,
    options: List<Pair<PaymentMode, String>>,
    choiceState: MutableState<PaymentMode>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // order.paymentMode is shown through its string form, so the label reads however
        // PaymentMode prints itself.
        Text("Paid now: ${order.paymentMode}", fontSize = 13.sp, color = Color.Gray)
        Text("Move this bill to:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The choice and error states are passed on, so the options work on the same holders
            // as the rest of the dialog.
            PaymentChoices(options, choiceState, errorState)
        }
        Text(
            "The reports and the cash drawer follow: cash to card takes the money out of the " +
                "drawer figure, card to cash puts it in. The owner gets a notice.",
            fontSize = 11.sp,
            color = Color.Gray
        )
        if (needsPin) {
            // Each edit keeps only digits, then the first eight, so pasting "12a34567890" stores
            // "12345678". Clearing errorState on every change hides a stale error once the user
            // starts retyping.
            OutlinedTextField(
                value = pinState.value,
                onValueChange = {
                    // Digits only, at most 8
                    pinState.value = it.filter { c -> c.isDigit() }.take(8)
                    errorState.value = null
                },
                label = pinFieldLabel,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
            )
        }
        // Nothing is drawn while errorState is null, so the column shrinks back when the error
        // clears.
        errorState.value?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}
