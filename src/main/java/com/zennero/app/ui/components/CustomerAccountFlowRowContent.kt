/*
 * Shows a customer's account actions as four buttons in a flow row. The buttons are: put the
 * customer on the bill, mark paid, add a due, and send a statement. The bill and statement buttons
 * act at once, through the given callback and the view model. The paid and due buttons only set
 * their shared MutableState flag to true, so code reading those flags must react and reset them.
 * The class implements the composable FlowRowScope lambda type, so an instance can be passed
 * straight in as flow row content.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.data.Customer
import com.zennero.app.ui.screens.WhatsAppGreen
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

private class CustomerAccountFlowRowContent(
    private val isOnBill: Boolean,
    private val onUseForBill: () -> Unit,
    private val paying: MutableState<Boolean>,
    private val addingDue: MutableState<Boolean>,
    private val customer: Customer,
    private val viewModel: PosViewModel
) : @Composable FlowRowScope.() -> Unit {
    /**
     * Only the customer's id reaches the view model, which must look the customer up itself.
     */
    private fun sendStatement(model: PosViewModel, customer: Customer) {
        model.sendCustomerStatement(customer.id)
    }

    @Composable
    override fun invoke(scope: FlowRowScope) {
        // The bill button is disabled while this customer is already on the bill, so the button
        // cannot apply the customer a second time.
        val contextEnabled = !isOnBill
        var contextColors = ButtonDefaults.buttonColors(
            PrimaryMaroon,
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified,
        )
        var contextShape = RoundedCornerShape(10.dp)
        Button(
            onClick = onUseForBill,
            modifier = Modifier,
            enabled = contextEnabled,
            shape = contextShape,
            colors = contextColors,
            border = null,
            contentPadding = ButtonDefaults.ContentPadding,
            interactionSource = null,
            content = { OnBillButtonContent(isOnBill) }
        )
        val paidColors = ButtonDefaults.buttonColors(
            PaidGreen,
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified,
        )
        var paidShape = RoundedCornerShape(10.dp)
        // Keying remember on the state object keeps the same click lambda across recompositions
        // for as long as the same paying state is passed in.
        Button(
            onClick = remember(paying) { { paying.value = true } },
            modifier = Modifier,
            shape = paidShape,
            colors = paidColors,
            border = null,
            contentPadding = ButtonDefaults.ContentPadding,
            interactionSource = null,
            content = { PayButtonText() }
        )
        // This holds the click handler, not a flag; the outlined button is given no enabled
        // argument, so it keeps its default of enabled.
        val dueEnabled = remember(addingDue) { { addingDue.value = true } }
        OutlinedButton(
            onClick = dueEnabled,
            modifier = Modifier,
            shape = RoundedCornerShape(10.dp),
            elevation = null,
            interactionSource = null,
            content = { AddDueButtonText() }
        )
        // A customer with an empty entries list has nothing to put in a statement, so sending
        // stays disabled.
        val entryEnabled = !customer.entries.isEmpty()
        var waColors = ButtonDefaults.buttonColors(
            WhatsAppGreen,
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified,
        )
        var waShape = RoundedCornerShape(10.dp)
        // Keyed on both the view model and the customer, so passing a different customer builds a
        // fresh lambda that sends that customer's id.
        Button(
            onClick = remember(viewModel, customer) { { sendStatement(viewModel, customer) } },
            modifier = Modifier,
            enabled = entryEnabled,
            shape = waShape,
            colors = waColors,
            border = null,
            contentPadding = ButtonDefaults.ContentPadding,
            interactionSource = null,
            content = { WhatsAppButtonText() }
        )
        return
    }
}
