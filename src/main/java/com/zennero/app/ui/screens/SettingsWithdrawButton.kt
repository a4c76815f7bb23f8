/*
 * Runs a cash withdrawal when the button is pressed, using the amount, reason, withdrawer and
 * password from caller-owned states. It passes these to PosViewModel.withdrawCash, then shows
 * either the error or a success notice.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale
import kotlin.text.toDoubleOrNull

@Composable
private fun SettingsWithdrawButton(viewModel: PosViewModel, withdrawAmountText: MutableState<String>, withdrawReasonText: MutableState<String>, withdrawByText: MutableState<String>, withdrawPasswordText: MutableState<String>, withdrawError: MutableState<String>, notificationMsg: MutableState<String>, isWithdrawDialogOpen: MutableState<Boolean>) {
    Button(onClick = {
        val amount = withdrawAmountText.value.toDoubleOrNull() ?: 0.0
        // withdrawCash returns an error message, or null on success
        val err = viewModel.withdrawCash(amount, withdrawReasonText.value, withdrawByText.value, withdrawPasswordText.value)
        if (err != null) { withdrawError.value = err } else {
            // Locale.ENGLISH keeps a dot as the decimal separator, so 12.5 is shown as "OMR
            // 12.500".
            notificationMsg.value = "💸 OMR ${"%.3f".format(Locale.ENGLISH, amount)} Withdrawn from Cash Drawer!"
            // Only the amount and reason are cleared here. The withdrawer, password and error
            // states keep their values.
            withdrawAmountText.value = ""; withdrawReasonText.value = ""; isWithdrawDialogOpen.value = false
        }
    }, colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)) {
        Text("Withdraw")
    }
}
