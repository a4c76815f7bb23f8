/*
 * Save button for the expense dialog. It checks the three form states, appends a new
 * StoreExpenseEntry to the shared list, posts a confirmation message and empties the inputs. The
 * dialog flag is set to false on every click, whether or not the input was accepted.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.ui.theme.primaryMaroon
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LocalExpenseSaveButton(private val newExpAmount: MutableState<String>,
    private val newExpTitle: MutableState<String>,
    private val newExpBillRef: MutableState<String>,
    private val expensesList: MutableState<List<StoreExpenseEntry>>,
    private val notificationMsg: MutableState<String>,
    private val isAddExpenseDialogOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The amount must parse to a number above zero, and the title must not be blank. For
        // example, "12.5" passes, while "abc" (read as 0.0) and "-3" are rejected without saving.
        Button(onClick = {
                val amount = newExpAmount.value.toDoubleOrNull() ?: 0.0
                if (newExpTitle.value.isNotBlank() && amount > 0.0) {
                    // The id is the prefix exp_ followed by the current time in epoch
                    // milliseconds.
                    val id = "exp_${System.currentTimeMillis()}"
                    val title = newExpTitle.value
                    // A blank reference, including one of only whitespace, is stored as CASH-BILL.
                    val billRef = if (newExpBillRef.value.isBlank()) "CASH-BILL" else newExpBillRef.value
                    // The date is today's date in year-month-day form, formatted with the device's
                    // default locale.
                    val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                    
                    val entry = StoreExpenseEntry(
                        id = id,
                        title = title,
                        amount = amount,
                        billReference = billRef,
                        date = date
                    )
                    // Assigning a new list with the entry at the end is what tells readers of this
                    // state that it changed.
                    expensesList.value = expensesList.value + entry
                    notificationMsg.value = "Expense of OMR $amount recorded successfully!"
                    
                    // The fields are cleared only after a successful save, so rejected input stays
                    // in place.
                    newExpTitle.value = ""
                    newExpAmount.value = ""
                    newExpBillRef.value = ""
                }
                isAddExpenseDialogOpen.value = false
            }, colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)) {
        }
    }
}
