/*
 * Renders the confirm button of the cash-withdrawal dialog. On click it parses the entered amount
 * and passes amount, reason, withdrawer, password and breakdown to the view model. It then either
 * shows the returned error or reports success. All inputs live in caller-owned MutableState
 * holders shared with the dialog's fields, so the button writes results straight back into them.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

// ==========================================
// SUB-COMPOSABLES
// ==========================================

@Composable
internal fun WithdrawConfirmButton(
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    withdrawAmountText: MutableState<String>,
    withdrawReasonText: MutableState<String>,
    withdrawByText: MutableState<String>,
    withdrawPasswordText: MutableState<String>,
    withdrawBreakdown: MutableState<String>,
    withdrawError: MutableState<String?>,
    notificationMsg: MutableState<String?>,
    isWithdrawDialogOpen: MutableState<Boolean>
) {
    // Amount text that is empty or not numeric is sent as 0.0 rather than blocking the call.
    Button(
        onClick = {
            val amt = withdrawAmountText.value.toDoubleOrNull() ?: 0.0
            // A blank "withdrawn by" field falls back to the active staff member
            val error = viewModel.withdrawCash(
                amt,
                withdrawReasonText.value,
                withdrawByText.value.ifBlank { uiState.value.activeStaff.name },
                withdrawPasswordText.value,
                withdrawBreakdown.value
            )
            if (error != null) {
                // A non-null return is shown as the failure message, and the inputs stay filled so
                // they can be corrected.
                withdrawError.value = error
            } else {
                // The amount is formatted to three decimals in an English locale, so 12.5 becomes
                // 12.500 whatever the device locale.
                notificationMsg.value = "💸 OMR ${String.format(Locale.ENGLISH, "%.3f", amt)} Withdrawn from Cash Drawer!"
                withdrawError.value = null
                // Of the inputs, only amount, reason and breakdown are cleared on success, while the
                // withdrawer and password texts keep their values.
                withdrawAmountText.value = ""
                withdrawReasonText.value = ""
                withdrawBreakdown.value = ""
                isWithdrawDialogOpen.value = false
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
    ) {
        Text(text = "Withdraw", color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Bold)
    }
}
