/*
 * Builds the phone screen from one collected PosUiState and six flags remembered here. The flag
 * holders themselves go to the bottom bar, body and dialogs, so a change made through any of them
 * is seen by all. Two effects tie view model state to the UI: messages become snackbars and are
 * then dismissed, and the cart sheet closes when the cart empties. The helpers below take the same
 * State and read its value themselves.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.ui.components.CallAlertBanner
import com.zennero.app.ui.components.LicenseBanner
import com.zennero.app.ui.components.PendingOrdersBanner
import com.zennero.app.ui.components.ReadyOrdersBanner
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.TopHeaderBar
import com.zennero.app.ui.components.UpdateBanner
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

/**
 * The phone layout once signed in: header (with the printers shortcut) and banners, the active
 * tab with the cart sheet over the dashboard (MobileOrderBodyContent), the cart button and tab
 * bar (MobileOrderBottomBar), and the dialogs the view model or the local flags open.
 */
@Composable
fun MobileOrderContent(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // The State object is passed down as is, while ui is the snapshot read for this composition.
    val uiState = viewModel.uiState.collectAsState()
    val ui = uiState.value
    // The clock is read only inside the currentTime lambda, so each tick is tracked where
    // TopHeaderBar calls it rather than recomposing this whole screen.
    val clock = viewModel.clock.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // These flags start false and survive recomposition but not leaving composition, since they
    // use remember rather than saved state.
    val showCart = remember { mutableStateOf(false) }
    val showPrinters = remember { mutableStateOf(false) }
    val isCustomerDialogOpen = remember { mutableStateOf(false) }
    val showTableSelection = remember { mutableStateOf(false) }
    val showTransferDialog = remember { mutableStateOf(false) }
    // Set by the header's notification tap and handed only to BillDialogs.
    val isPendingBillsOpen = remember { mutableStateOf(false) }

    // View model messages shown as snackbars, then cleared.
    LaunchedEffect(ui.snackBarMessage) {
        val msgKey = ui.snackBarMessage
        // A null message does nothing. Otherwise the value is used as a Localization key in the
        // current language.
        if (msgKey != null) {
            // showSnackbar suspends until the snackbar is dismissed or times out. A new message
            // restarts the effect and cancels this one before dismissSnackBar runs.
            snackbarHostState.showSnackbar(Localization.get(msgKey, ui.currentLanguage))
            viewModel.dismissSnackBar()
        }
    }
    // The cart sheet closes once the cart is empty (paid, held or cleared).
    LaunchedEffect(ui.activeCart.isEmpty()) {
        // Keyed on emptiness, so this runs on first composition and each time the cart flips
        // between empty and not. The check inside only ever closes the sheet.
        if (ui.activeCart.isEmpty()) showCart.value = false
    }

    // Waiters get no Orders tab on the phone.
    val phoneTabs = ui.allowedTabs.filterNot { it == NavTab.ORDERS && ui.activeStaff.role == "Waiter" }
    // Only the shown tab falls back; the view model's activeTab is left as is. A waiter on ORDERS
    // with tabs [DASHBOARD, ORDERS] sees DASHBOARD, and an empty list also gives DASHBOARD.
    val tab = if (ui.activeTab in phoneTabs) ui.activeTab else phoneTabs.firstOrNull() ?: NavTab.DASHBOARD

    Scaffold(
        modifier = modifier,
        topBar = {
            Column {
                // The header takes weight 1f, so the icon button keeps its own width at the row's
                // end.
                Row(modifier = Modifier.background(primaryMaroonDark), verticalAlignment = Alignment.CenterVertically) {
                    // The bell count is pendingBillCount, and its tap opens the pending bills
                    // dialog through a local flag rather than the view model.
                    TopHeaderBar(
                        currentTime = { clock.value },
                        staff = ui.activeStaff,
                        notificationCount = ui.pendingBillCount,
                        modifier = Modifier.weight(1f),
                        language = ui.currentLanguage,
                        title = ui.restaurantName,
                        logoUrl = ui.logoImagePath,
                        onLanguageChange = { viewModel.setLanguage(it) },
                        onNotificationClick = { isPendingBillsOpen.value = true },
                        onSignOut = { viewModel.lockTerminal() },
                        onMyAccount = { viewModel.openMyAccount(true) }
                    )
                    // Printers shortcut; while the printers or the cart are shown it closes them.
                    val open = showPrinters.value || showCart.value
                    // Closing clears both flags, while opening sets only printers. With the cart
                    // shown, one tap closes it and no printers view appears.
                    IconButton(onClick = { if (open) { showPrinters.value = false; showCart.value = false } else showPrinters.value = true }) {
                        Icon(if (open) Icons.Default.Close else Icons.Default.Print, contentDescription = if (open) "Close" else "Printers", tint = Color.White)
                    }
                }
                // Banners stack in this order under the header, and each receives the whole state.
                LicenseBanner(ui, onActivateClick = { viewModel.openPlans() })
                UpdateBanner(ui, viewModel)
                CallAlertBanner(ui, viewModel)
                ReadyOrdersBanner(ui, viewModel)
                PendingOrdersBanner(ui, viewModel)
            }
        },
        bottomBar = { MobileOrderBottomBar(tab, phoneTabs, viewModel, showCart, showPrinters, uiState).invoke() },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        MobileOrderBodyContent(
            model = viewModel,
            tab = tab,
            showPrinters = showPrinters,
            uiState = uiState,
            showCart = showCart,
            isCustomerDialogOpen = isCustomerDialogOpen,
            showTableSelection = showTableSelection,
            showTransferDialog = showTransferDialog
        ).invoke(padding)
    }

    // Composed after the Scaffold with the same holders, so flags set in the header, body or bar
    // open these dialogs.
    BillDialogs(viewModel, ui, isPendingBillsOpen, isCustomerDialogOpen, showTableSelection, showTransferDialog)
}

/**
 * The cart sheet over the phone dashboard: customer bar and bill (MobileOrderInnerContent). The
 * customer bar opens the customer dialog.
 */
@Composable
internal fun AnimatedVisibilityScope.MobileOrderOverlay(
    model: PosViewModel,
    uiState: State<PosUiState>,
    isCustomerDialogOpen: MutableState<Boolean>,
    showCart: MutableState<Boolean>,
    showTableSelection: MutableState<Boolean>,
    showTransferDialog: MutableState<Boolean>
) {
    // invoke(this) passes this AnimatedVisibilityScope receiver on to the inner content.
    MobileOrderInnerContent(
        model, uiState, isCustomerDialogOpen, isCustomerDialogOpen, showCart, showTableSelection, showTransferDialog
    ).invoke(this)
}

/** Label of the phone's cart button: item count and the bill total. */
@Composable
fun RowScope.MobileOrderButtonContent(uiState: State<PosUiState>) {
    // Reading the value here ties this label's recomposition to state changes.
    val ui = uiState.value
    Icon(Icons.Default.ShoppingCart, contentDescription = null, tint = Color.White)
    Spacer(modifier = Modifier.width(8.dp))
    // The count sums quantities, not lines: lines of 2 and 3 show (5), and an empty cart shows
    // (0).
    Text(
        text = "${Localization.get("View Cart", ui.currentLanguage)} (${ui.activeCart.sumOf { it.quantity }})",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.weight(1f)
    )
    // Locale.ENGLISH fixes the digits and decimal point whatever the device locale, and %.3f keeps
    // three places, so a total of 4.5 shows as 4.500 after the symbol.
    Text(
        text = "${ui.currencySymbol} ${String.format(Locale.ENGLISH, "%.3f", ui.grandTotal)}",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}
