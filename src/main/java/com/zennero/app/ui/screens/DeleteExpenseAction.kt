/*
 * Packages an expense deletion as a no-argument callback. Invoking it removes the entry by id,
 * then posts a notice to shared message state.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.data.StoreExpense
import com.zennero.app.viewmodel.PosViewModel

internal class DeleteExpenseAction(
    private val viewModel: PosViewModel,
    private val exp: StoreExpense,
    private val notificationMsg: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteStoreExpense(exp.id)
        // Set after the delete call, replacing any earlier message.
        notificationMsg.value = "Expense entry removed. Its amount went back into the cash drawer."
    }
}
