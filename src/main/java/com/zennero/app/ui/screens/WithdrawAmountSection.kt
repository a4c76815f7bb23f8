/*
 * Renders the withdraw form body inside a touch-scrollable column. It reads drawer cash and the
 * pinOff list from uiState and writes only into the four MutableState holders passed in, keeping
 * no state of its own. The amount can come from two paths. Typed text is filtered and clears the
 * breakdown, while the CashCounter callback overwrites both the text and the breakdown. The
 * password field shows unless pinOff contains "withdraw", and typing in it clears withdrawError,
 * which is shown at the bottom whenever it is non-null.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import java.util.Locale

// Withdraw dialog body: available cash line, the amount OutlinedTextField,
// the CashCounter, and the optional admin-password field plus its inline
// error, all inside a touch-scrollable Column.
internal class WithdrawAmountSection(
    private val uiState: State<PosUiState>,
    private val withdrawAmountText: MutableState<String>,
    private val withdrawBreakdown: MutableState<String>,
    private val withdrawPasswordText: MutableState<String>,
    private val withdrawError: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.touchVerticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Locale.ENGLISH keeps a dot as the decimal separator on every device locale, and %.3f
            // gives three places, so 12.5 shows as "12.500".
            Text("Available Net Cash in Drawer: OMR ${
                String.format(Locale.ENGLISH, "%.3f", uiState.value.cashInDrawer)
            }", color = Color(0xFF047857), fontSize = 13.sp, fontWeight = FontWeight.Bold)

            // Editable amount field; manual entry clears the counter breakdown
            OutlinedTextField(
                value = withdrawAmountText.value,
                onValueChange = { v ->
                    if (v.isEmpty()) { withdrawAmountText.value = v; withdrawBreakdown.value = "" }
                    else if (v.count { it == '.' } <= 1 && v.all { it.isDigit() || it == '.' }
                             && (v.substringAfter('.', "").length <= 3) && v.length <= 10) {
                        // Input is accepted only with at most one dot, only digits and dots, at
                        // most three digits after the dot and at most ten characters in all, so
                        // "12.345" passes and "12.3456" is dropped. A dropped keystroke leaves
                        // both holders untouched, so the field keeps its previous text.
                        withdrawAmountText.value = v; withdrawBreakdown.value = ""
                    }
                },
                label = { Text("Withdraw Amount (OMR)") },
                placeholder = { Text("0.000") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textStyle = TextStyle(color = Color(0xFFB91C1C), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold),
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color(0xFFB91C1C),
                    unfocusedBorderColor = Color(0xFFB91C1C).copy(alpha = 0.5f)
                )
            )

            // A total of zero or less blanks the text so the placeholder shows instead of "0.000".
            // A positive total such as 7.25 becomes "7.250", which fits the same three-decimal
            // limit the typed path enforces.
            CashCounter({ total, brk ->
                withdrawAmountText.value = if (total > 0) String.format(Locale.ENGLISH, "%.3f", total) else ""
                // The breakdown is set only here, and any later keystroke in the amount field
                // empties it. The stored breakdown therefore matches the amount only while the
                // text came from the counter.
                withdrawBreakdown.value = brk
            })

            // When pinOff contains "withdraw" the field is left out of the layout entirely, and
            // withdrawPasswordText keeps whatever value it already held.
            if (!uiState.value.pinOff.contains("withdraw")) {
                // Every keystroke resets withdrawError, which removes both the red isError outline
                // and the message below until a new error is set.
                OutlinedTextField(
                    value = withdrawPasswordText.value,
                    onValueChange = { v -> withdrawPasswordText.value = v; withdrawError.value = null },
                    label = { Text("Admin Password") },
                    leadingIcon = { Icon(Icons.Default.Lock, null) },
                    visualTransformation = PasswordVisualTransformation(),
                    isError = withdrawError.value != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )
            }

            // This sits outside the password condition, so an error still shows when the password
            // field is hidden.
            withdrawError.value?.let {
                Text(it, color = Color(0xFFDC2626), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
