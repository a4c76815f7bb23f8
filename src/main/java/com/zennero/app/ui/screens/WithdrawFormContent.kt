/*
 * Lays out the cash-withdrawal form. A line shows the drawer's net cash, followed by four text
 * fields bound two-way to caller-owned states for the amount, reason, person and admin password,
 * and then an optional error line. The form does no validation of its own: it only clears
 * withdrawError when the password is edited and displays that error while it is set, so checking
 * the inputs rests with whoever reads these states.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState

import java.util.Locale

@Composable
internal fun WithdrawFormContent(
    uiState: State<PosUiState>,
    withdrawAmountText: MutableState<String>,
    withdrawReasonText: MutableState<String>,
    withdrawByText: MutableState<String>,
    withdrawPasswordText: MutableState<String>,
    withdrawError: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "Available Net Cash in Drawer: OMR ${String.format(Locale.ENGLISH, "%.3f", uiState.value.cashInDrawer)}",
            color = Color(0xFF047857),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // The number keyboard only hints at the input type; the value stays raw text, so any
        // parsing of the amount is left to whoever reads withdrawAmountText.
        OutlinedTextField(
            value = withdrawAmountText.value,
            onValueChange = { withdrawAmountText.value = it },
            label = { Text("Withdraw Amount (OMR)") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
        )
        OutlinedTextField(
            value = withdrawReasonText.value,
            onValueChange = { withdrawReasonText.value = it },
            label = { Text("Reason (e.g. Bank Deposit)") },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
        )
        OutlinedTextField(
            value = withdrawByText.value,
            onValueChange = { withdrawByText.value = it },
            label = { Text("Withdrawn By (Name/ID)") },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
        )
        // Typing in the password clears withdrawError, which drops the red error state and the
        // message below until an error is set again; edits to the other fields leave the error in
        // place.
        OutlinedTextField(
            value = withdrawPasswordText.value,
            onValueChange = { withdrawPasswordText.value = it; withdrawError.value = null },
            label = { Text("Confirm Admin Password") },
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
            isError = withdrawError.value != null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
        )
        // The error text appears only while withdrawError is non-null; the same null check drives
        // isError on the password field.
        withdrawError.value?.let { error ->
            Text(error, color = Color(0xFFDC2626), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
