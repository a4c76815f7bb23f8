/*
 * Renders the cart side of the mobile order screen as a full-size column, with a customer bar
 * above a billing panel that takes the remaining height. Everything shown is read from the shared
 * PosUiState. User actions either go to PosViewModel or flip the caller-owned MutableState flags
 * that open the customer, table-selection and transfer dialogs or hide the cart. Permission flags
 * in the state decide which optional panel actions are supplied at all.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.zennero.app.model.OrderItem
import com.zennero.app.ui.components.CustomerBar
import com.zennero.app.ui.components.RightBillingPanel
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// Customer bar and billing panel shown in the cart view of the mobile order screen.
@Composable
internal fun AnimatedVisibilityScope.MobileOrderRightPanel(
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    isCustomerDialogOpen: MutableState<Boolean>,
    showCart: MutableState<Boolean>,
    showTableSelection: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>,
) {
    // The column fills the screen, so the weight modifier given to the billing panel below can
    // hand it all the height left after the customer bar.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CustomerBar(
            uiState.value.customers.find {
                // find yields null when no customer in the list matches selectedCustomerId, so the
                // bar then receives no customer.
                it.id == uiState.value.selectedCustomerId
            },
            { isCustomerDialogOpen.value = true },
            { viewModel.selectCustomer(null) },
        )
        // Arguments are passed by position, so their order must match RightBillingPanel's
        // parameter list exactly. Inserting or moving one shifts every value after it, and
        // same-typed neighbours such as the literal false and true flags would not be caught by
        // the compiler.
        RightBillingPanel(
            uiState.value.selectedTable,
            uiState.value.activeCart,
            uiState.value.subtotal,
            uiState.value.taxPercentage,
            uiState.value.taxAmount,
            uiState.value.calculatedDiscount,
            uiState.value.grandTotal,
            { orderItem: OrderItem, qty: Int -> viewModel.updateCartQuantity(orderItem, qty) },
            { orderItem: OrderItem -> viewModel.removeFromCart(orderItem) },
            {
                // The lambda reads uiState.value when tapped, so it checks the cart as it is at
                // that moment rather than as it was when the panel was composed.
                if (uiState.value.activeCart.isNotEmpty()) {
                    viewModel.createActiveKotOrder()
                    // The cart view closes only after an order was created. With an empty cart it
                    // stays open and a snackbar is shown instead.
                    showCart.value = false
                } else {
                    // The warning text follows currentLanguage: the exact strings "Bengali" and
                    // "Arabic" select their own messages, and any other value gets the English
                    // text.
                    val currentLang = uiState.value.currentLanguage
                    viewModel.showSnackBar(
                        if (currentLang == "Bengali") {
                            "\u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u0995\u09b0\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u0995\u09cb\u09a8\u09cb \u0986\u0987\u099f\u09c7\u09ae \u09af\u09cb\u0997 \u0995\u09b0\u09be \u09b9\u09df\u09a8\u09bf!"
                        } else {
                            if (currentLang == "Arabic") {
                                "\u0627\u0644\u0633\u0644\u0629 \u0641\u0627\u0631\u063a\u0629! \u064a\u0631\u062c\u0649 \u0625\u0636\u0627\u0641\u0629 \u0639\u0646\u0627\u0635\u0631 \u0623\u0648\u0644\u0627\u064b"
                            } else {
                                "Active order is empty!"
                            }
                        }
                    )
                }
            },
            Modifier.weight(1f).fillMaxWidth(),
            { viewModel.quickCashPayment() },
            { viewModel.quickCardPayment() },
            { viewModel.quickOnlinePayment() },
            if (uiState.value.perms.cashNoBill) {
                { viewModel.quickCashPaymentNoBill() }
            } else {
                // Passing null rather than a no-op lambda lets the panel tell that
                // cash-without-bill is not permitted.
                null
            },
            if (uiState.value.perms.openDrawer) {
                { viewModel.openCashDrawer() }
            } else {
                // Drawer opening is supplied only when the openDrawer permission is set.
                null
            },
            uiState.value.perms.quickPay,
            uiState.value.currentLanguage,
            { viewModel.openDiscountDialog() },
            { viewModel.openSplitBillDialog() },
            { viewModel.holdCurrentOrder() },
            { viewModel.openPaymentDialog() },
            { orderItem: OrderItem, notes: String -> viewModel.updateCartItemNotes(orderItem, notes) },
            { showTableSelection.value = true },
            { showTransferDialog.value = true },
            { orderItem: OrderItem -> viewModel.sentUnitsOf(orderItem) },
            { orderItem: OrderItem -> viewModel.returnableUnitsOf(orderItem) },
            { orderItem: OrderItem -> viewModel.canUndoReturn(orderItem) },
            { orderItem: OrderItem, qty: Int -> viewModel.returnItem(orderItem, qty) },
            uiState.value.activeStaff.name,
            uiState.value.isCarDelivery,
            uiState.value.carNumber,
            uiState.value.carMobile,
            { isCar: Boolean, number: String, mobile: String ->
                viewModel.setCarDelivery(isCar, number, mobile)
            },
            false,
            true,
            uiState.value.perms.discount,
            uiState.value.perms.splitBill,
            uiState.value.perms.holdOrder,
            uiState.value.quickNotes,
            if (uiState.value.perms.editQuickNotes) {
                { notes: List<String> -> viewModel.setQuickNotes(notes) }
            } else {
                // Without editQuickNotes the panel still gets the quickNotes list but no callback
                // to change it.
                null
            },
            if (uiState.value.perms.cashNoBill) {
                { if (!viewModel.quickDuePayment()) isCustomerDialogOpen.value = true }
            } else {
                // The due-payment action is gated by the same cashNoBill permission. When
                // quickDuePayment returns false, the customer dialog is opened instead.
                null
            },
            uiState.value.whatsappBillEnabled,
            { viewModel.toggleWhatsappBill() },
        )
    }
}
