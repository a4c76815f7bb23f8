/*
 * Renders a full-width green button for one customer. A click hands the customer to the caller's
 * callback when one is given, and otherwise asks the view model to start an order for that
 * customer.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.data.Customer
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun CustomerDetailAction(onUseForBill: ((Customer) -> Unit)?, c: Customer, viewModel: PosViewModel) {
    // remember is keyed on all three inputs, so the click lambda is rebuilt only when the
    // callback, customer or view model changes.
    Button(
        onClick = remember(onUseForBill, c, viewModel) {
            {
                // A non-null onUseForBill always wins; startOrderForCustomer runs only when it is
                // null and receives just c.id.
                if (onUseForBill != null) onUseForBill(c) else viewModel.startOrderForCustomer(c.id)
            }
        },
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Green),
    ) {
        // The label gets the same nullable callback that picks the click branch.
        CustomerDetailActionLabel(onUseForBill)
    }
}

/** "Use for bill" when the caller takes the customer, otherwise "Start new order". */
@Composable
private fun CustomerDetailActionLabel(onUseForBill: ((Customer) -> Unit)?) {
    Text(if (onUseForBill != null) "Use for bill" else "Start new order", fontWeight = FontWeight.Bold)
}
