/*
 * Save button of the add-expense dialog, driven by three text-field states. On click, onAddExpense
 * parses the amount and calls viewModel.addStoreExpense only when the title is non-blank and the
 * amount is positive. In that case it passes either the returned error or a success text with
 * notificationMsg to settingsScreenViewLambda613, and passes empty strings for the three fields.
 * settingsScreenViewLambda751 then receives the dialog-open state and false on every click, so
 * invalid input just closes without a message.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosViewModel

import java.util.Locale

import kotlin.text.toDoubleOrNull

/** Confirm button of the add-expense dialog. */
internal class ExpenseSaveButton(
    private val viewModel: PosViewModel,
    private val newExpAmountDelegate: MutableState<String>,
    private val newExpTitleDelegate: MutableState<String>,
    private val newExpBillRefDelegate: MutableState<String>,
    private val notificationMsgDelegate: MutableState<String?>,
    private val isAddExpenseDialogOpenDelegate: MutableState<Boolean>
) {

    // Records the expense when title and a positive amount are given, then closes the dialog either way.
    private fun onAddExpense(
        viewModel: PosViewModel,
        newExpAmount: MutableState<String>,
        newExpTitle: MutableState<String>,
        newExpBillRef: MutableState<String>,
        notificationMsg: MutableState<String?>,
        isAddExpenseDialogOpen: MutableState<Boolean>
    ) {
        // Empty or unparseable text becomes 0.0, which the next check rejects. For example, "abc"
        // gives 0.0 and "1.5" gives 1.5.
        val amount = settingsScreenViewLambda756(newExpAmount).toDoubleOrNull() ?: 0.0
        // Zero, negative and NaN amounts all fail the comparison with 0.0.
        if (settingsScreenViewLambda753(newExpTitle).isNotBlank() && amount > 0.0) {
            // A non-null result is treated as an error message to show instead of the success
            // text.
            val error = viewModel.addStoreExpense(
                note = settingsScreenViewLambda753(newExpTitle),
                amount = amount,
                billReference = settingsScreenViewLambda759(newExpBillRef)
            )
            // Locale.ENGLISH forces a dot separator with three decimals, so 2.5 is shown as
            // "2.500".
            settingsScreenViewLambda613(notificationMsg, error ?: "Expense of OMR ${String.format(Locale.ENGLISH, "%.3f", amount)} recorded and taken out of the cash drawer.")
            // The fields are reset even when addStoreExpense returned an error.
            settingsScreenViewLambda754(newExpTitle, "")
            settingsScreenViewLambda757(newExpAmount, "")
            settingsScreenViewLambda760(newExpBillRef, "")
        }
        settingsScreenViewLambda751(isAddExpenseDialogOpen, false)
    }

    @Composable
    operator fun invoke() {
        // The lambda is keyed only on viewModel. The delegates come from constructor fields, so
        // the same lambda is reused until viewModel changes.
        Button(
            onClick = remember<Function0<Unit>>(viewModel) {
                { onAddExpense(viewModel, newExpAmountDelegate, newExpTitleDelegate, newExpBillRefDelegate, notificationMsgDelegate, isAddExpenseDialogOpenDelegate) }
            },
            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
            content = { Text("Save") }
        )
    }
}
