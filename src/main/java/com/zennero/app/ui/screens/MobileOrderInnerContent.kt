/*
 * Builds the mobile order screen body: a customer bar above a billing panel, both fed from the
 * current PosUiState read through uiState.value. User actions go back either as PosViewModel calls
 * or as flags set on the MutableState holders, which the surrounding screen shares and reads to
 * open dialogs or hide the cart. Permission flags in perms decide whether several panel callbacks
 * are passed as lambdas or as null, and whether related controls are shown. Reading uiState.value
 * inside the composable body ties recomposition to state changes, so every value shown here
 * follows the latest state.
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

import com.zennero.app.ui.components.CustomerBar
import com.zennero.app.ui.components.RightBillingPanel
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Takes its state holders from the caller rather than creating them, so any dialog flag set here
 * is seen by whoever else holds the same MutableState; this class sets those flags to true, and
 * only showCart is set back to false.
 */
class MobileOrderInnerContent(
    private val viewModel: PosViewModel,
    private val uiState: State<PosUiState>,
    private val isQuickCustomerOpen: MutableState<Boolean>,
    private val isCustomerDialogOpen: MutableState<Boolean>,
    private val showCart: MutableState<Boolean>,
    private val showTableSelection: MutableState<Boolean>,
    private val showTransferDialog: MutableState<Boolean>
) {
    /**
     * Declared as operator invoke so a caller holding an instance can call it like a composable
     * function, for example content(scope).
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Fills the screen; the billing panel below takes all height left after the customer bar
        // through weight(1f) in this Column.
        Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Customer bar (mobile); tapping it opens the quick customer entry
            val selectedCust = uiState.value.customers.find { it.id == uiState.value.selectedCustomerId }
            // selectedCust is null when selectedCustomerId is null or matches no loaded customer,
            // so the bar then shows no customer; clearing passes null to selectCustomer.
            CustomerBar(
                customer = selectedCust,
                onAdd = { isQuickCustomerOpen.value = true },
                onClear = { viewModel.selectCustomer(null) },
            )

            // Permission-gated callbacks are passed as null when their flag is off. For example,
            // with perms.cashNoBill false both onCashNoBill and onDuePayment are null, and with
            // perms.quickPay false the print and WhatsApp toggles are null and the quick-pay
            // buttons are hidden. For a due sale, a false result from quickDuePayment opens the
            // full customer dialog.
            RightBillingPanel(
                selectedTable = uiState.value.selectedTable,
                cart = uiState.value.activeCart,
                subtotal = uiState.value.subtotal,
                taxPercentage = uiState.value.taxPercentage,
                taxAmount = uiState.value.taxAmount,
                calculatedDiscount = uiState.value.calculatedDiscount,
                grandTotal = uiState.value.grandTotal,
                onUpdateQuantity = { item, q -> viewModel.updateCartQuantity(item, q) },
                onRemoveItem = { item -> viewModel.removeFromCart(item) },
                onSaveKotClick = {
                    if (uiState.value.activeCart.isNotEmpty()) {
                        // Reached only when the cart holds at least one item, so an empty kitchen
                        // order is never created from this button.
                        viewModel.createActiveKotOrder()
                        // Hides the cart once the kitchen order has been requested.
                        showCart.value = false
                    } else {
                        // Empty cart: the message is picked by exact match on currentLanguage
                        // ("Bengali", then "Arabic"), with English for any other value, and the
                        // cart stays open.
                        viewModel.showSnackBar(if (uiState.value.currentLanguage == "Bengali") "অর্ডার করার জন্য কোনো আইটেম যোগ করা হয়নি!" else if (uiState.value.currentLanguage == "Arabic") "السلة فارغة! يرجى إضافة عناصر أولاً" else "Active order is empty!")
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth(),
                onQuickCash = { viewModel.quickCashPayment() },
                onQuickCard = { viewModel.quickCardPayment() },
                onQuickOnline = { viewModel.quickOnlinePayment() },
                onCashNoBill = if (uiState.value.perms.cashNoBill) ({ viewModel.quickCashPaymentNoBill() }) else null,
                onOpenDrawer = if (uiState.value.perms.openDrawer) ({ viewModel.openCashDrawer() }) else null,
                onQuickPrint = if (uiState.value.perms.quickPay) ({ viewModel.printCheckBill() }) else null,
                showQuickPayments = uiState.value.perms.quickPay,
                currentLanguage = uiState.value.currentLanguage,
                onDiscountClick          = { viewModel.openDiscountDialog() },
                onSplitBillClick         = { viewModel.openSplitBillDialog() },
                onHoldBill               = { viewModel.holdCurrentOrder() },
                onOpenPaymentDialog      = { viewModel.openPaymentDialog() },
                onUpdateItemNotes        = { item, notes -> viewModel.updateCartItemNotes(item, notes) },
                onUpdateItemPrice        = { item, price, redeemLoyalty -> viewModel.updateCartItemPrice(item, price, redeemLoyalty) },
                onSelectTableClick = { showTableSelection.value = true },
                onTransferClick           = { showTransferDialog.value = true },
                sentUnits                = { item -> viewModel.sentUnitsOf(item) },
                returnableUnits          = { item -> viewModel.returnableUnitsOf(item) },
                activeStaffName = uiState.value.activeStaff.name,
                carDeliveryInfo = uiState.value.isCarDelivery,
                carNumber = uiState.value.carNumber,
                carMobile = uiState.value.carMobile,
                onCarDeliveryChange = { enabled, car, mobile -> viewModel.setCarDelivery(enabled, car, mobile) },
                showPlaceOrder = true,
                showDiscountControls = uiState.value.perms.discount,
                showSplitBill = uiState.value.perms.splitBill,
                showHoldOrder = uiState.value.perms.holdOrder,
                quickNotes = uiState.value.quickNotes,
                onQuickNotesChange = if (uiState.value.perms.editQuickNotes) ({ newNotes -> viewModel.setQuickNotes(newNotes) }) else null,
                onDuePayment = if (uiState.value.perms.cashNoBill) ({ if (!viewModel.quickDuePayment()) isCustomerDialogOpen.value = true }) else null,
                whatsappBill = uiState.value.whatsappBillEnabled,
                onToggleWhatsappBill = if (uiState.value.perms.quickPay) ({ viewModel.toggleWhatsappBill() }) else null,
                hiddenPayButtons = uiState.value.hiddenPayButtons,
                heldCount = uiState.value.heldOrders.size,
                onOpenHeldOrders = { viewModel.openHoldOrderDialog() },
                onReturnItem    = { item, qty -> viewModel.returnItem(item, qty) },
                canUndoReturn   = { viewModel.canUndoReturn(it) },
            )
        }
    }
}
