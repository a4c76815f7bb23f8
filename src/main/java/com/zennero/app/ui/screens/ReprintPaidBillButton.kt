/*
 * Shows a "Reprint" button that asks the view model to reprint target's paid bill using the code
 * held in reprintCodeDelegate. The result decides which shared state holders change.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

internal class ReprintPaidBillButton(
    private val viewModel: PosViewModel?,
    private val target: OrderRecord,
    private val reprintCodeDelegate: MutableState<String>,
    private val reprintOrderDelegate: MutableState<OrderRecord?>,
    private val viewingOrderDetailsDelegate: MutableState<OrderRecord?>,
    private val reprintErrorDelegate: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click lambda is rebuilt only when viewModel or target changes.
        // reprintCodeDelegate.value is read at click time, so the code entered last is sent.
        val onClick: () -> Unit = androidx.compose.runtime.remember(viewModel, target) {
            {
                // A null result means the reprint succeeded; otherwise it is the error to show.
                val error = viewModel?.reprintPaidBill(target, reprintCodeDelegate.value)
                // A null viewModel also yields null here, so both holders are cleared.
                if (error == null) {
                    // On success, both the reprint target and the order being viewed go back to
                    // null.
                    reprintOrderDelegate.value = null
                    viewingOrderDetailsDelegate.value = null
                } else {
                    // On failure, both holders stay set and the message replaces any earlier
                    // error.
                    reprintErrorDelegate.value = error
                }
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
            content = { Text("Reprint") }
        )
    }
}
