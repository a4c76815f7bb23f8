/*
 * Builds the signed-in point-of-sale screen and the root that chooses it. DashboardScreen provides
 * the UI language, the layout direction and the screen info, then routes to the sign-in screen,
 * the phone layout or the dashboard body. DashboardContent collects the view model's state once
 * per composition and hands a plain snapshot to the header, banners and bottom bar. It hands the
 * live State, the focus requesters and the local dialog flags to DashboardTabContent and
 * BillDialogs. Dialogs open in one of two ways: the view model sets flags in PosUiState, or the
 * tab content's handlers set the MutableState flags remembered here.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.components.BottomNavBar
import com.zennero.app.ui.components.CallAlertBanner
import com.zennero.app.ui.components.CallWaiterButton
import com.zennero.app.ui.components.CancelApprovalDialog
import com.zennero.app.ui.components.CustomerDialog
import com.zennero.app.ui.components.DiscountDialog
import com.zennero.app.ui.components.HoldOrderDialog
import com.zennero.app.ui.components.InvoicePreviewDialog
import com.zennero.app.ui.components.LicenseBanner
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.PaymentDialog
import com.zennero.app.ui.components.PaymentEntryDialog
import com.zennero.app.ui.components.PendingBillsDialog
import com.zennero.app.ui.components.PendingOrdersBanner
import com.zennero.app.ui.components.PlansDialog
import com.zennero.app.ui.components.ProvideScreenInfo
import com.zennero.app.ui.components.ReadyOrdersBanner
import com.zennero.app.ui.components.SplitBillDialog
import com.zennero.app.ui.components.TableSelectionDialog
import com.zennero.app.ui.components.TopHeaderBar
import com.zennero.app.ui.components.UpdateBanner
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * Root: provides the UI language, right-to-left layout for Arabic and Urdu and the screen size,
 * then shows the sign-in screen, the phone layout on a phone-width screen, or the dashboard.
 */
@Composable
fun DashboardScreen(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // Only the language, emitted when it changes.
    val language by remember(viewModel) {
        // Each uiState emission is handed to LanguageMapCollector together with this flow's
        // collector, and distinctUntilChanged drops repeated values. The initial value is read
        // from the current state, so the first frame already has a language.
        flow { viewModel.uiState.collect(LanguageMapCollector(this)) }.distinctUntilChanged()
    }.collectAsState(initial = viewModel.uiState.value.currentLanguage)
    // The full state is collected separately, for the sign-in check below.
    val uiState by viewModel.uiState.collectAsState()
    // The comparison is exact, so any other string, including a differently cased "arabic", lays
    // out left to right.
    val direction = if (language == "Arabic" || language == "Urdu") LayoutDirection.Rtl else LayoutDirection.Ltr

    // Both locals are provided above ProvideScreenInfo and every branch, so the sign-in screen and
    // both layouts see the same language and direction.
    CompositionLocalProvider(
        LocalAppLanguage provides language,
        LocalLayoutDirection provides direction
    ) {
        // LocalScreenInfo is read inside ProvideScreenInfo's content lambda.
        ProvideScreenInfo {
            // Sign-in is checked first, so a signed-out phone still gets AuthScreen rather than
            // the phone layout.
            if (!uiState.isAuthenticated) AuthScreen(viewModel)
            else if (LocalScreenInfo.current.isPhone) MobileOrderScreenBody(viewModel, modifier).invoke()
            else DashboardScreenBody(viewModel, modifier)
        }
    }
}

/**
 * The signed-in dashboard: header, banners and tab bar around the active tab (DashboardTabContent),
 * and the dialogs the view model or the local flags open.
 */
@Composable
fun DashboardContent(viewModel: PosViewModel, modifier: Modifier = Modifier) {
    // The State object is kept alongside the snapshot because DashboardTabContent's key handlers
    // receive it and can read .value when a key arrives. The snapshot ui is fixed for this
    // composition.
    val uiState = viewModel.uiState.collectAsState()
    val ui = uiState.value
    // TopHeaderBar gets a lambda that reads clock.value, so the read happens where the header
    // calls it, not in this function's body.
    val clock = viewModel.clock.collectAsState()
    // The snackbar host state is remembered, so it survives recompositions. It is lost when
    // DashboardContent leaves composition.
    val snackbarHostState = remember { SnackbarHostState() }

    // Shared by DashboardTabContent, its key handlers and the dialogs below.
    val rootFocus = remember { FocusRequester() }
    // The search field's focus requester goes to the tab content, which passes it on to the menu
    // panel and the key handlers.
    val searchFocus = remember { FocusRequester() }
    // Updated by the menu panel's focus callback and read by the key handlers and the focus
    // effect.
    val searchFocused = remember { mutableStateOf(false) }
    // Passed to both the preview and the normal key handler, which share it.
    val swallowEnterUp = remember { mutableStateOf(false) }
    // Digits typed for a table jump. The empty string means nothing is typed, and the tab content
    // shows its badge only when it is non-empty.
    val tableEntry = remember { mutableStateOf("") }
    val isCustomerDialogOpen = remember { mutableStateOf(false) }
    val isShortcutHelpOpen = remember { mutableStateOf(false) }
    val isTableDialogOpen = remember { mutableStateOf(false) }
    val isTransferDialogOpen = remember { mutableStateOf(false) }
    // Unlike the other flags, this one is not given to the tab content. Only the header's
    // notification click sets it, and only BillDialogs clears it.
    val isPendingBillsOpen = remember { mutableStateOf(false) }

    // View model messages shown as snackbars, then cleared.
    LaunchedEffect(ui.snackBarMessage) {
        // The effect is keyed on the message. A new message cancels the running effect, which may
        // still be suspended in showSnackbar, and starts again. A null key does nothing.
        val msgKey = ui.snackBarMessage
        if (msgKey != null) {
            // The message is used as a key for Localization.get in the language current when the
            // effect starts.
            snackbarHostState.showSnackbar(Localization.get(msgKey, ui.currentLanguage))
            // This runs only after showSnackbar returns. If the effect is cancelled by a newer
            // message first, the old message is never dismissed here.
            viewModel.dismissSnackBar()
        }
    }

    // Keyboard shortcuts stay off and focus stays put while any dialog is up.
    val anyDialogOpen = ui.isDiscountDialogOpen || ui.isSplitBillDialogOpen || ui.isHoldOrderDialogOpen ||
        ui.isPaymentDialogOpen || ui.isInvoicePreviewDialogOpen || ui.paymentEntry != null || ui.showPlans || ui.cancelPending ||
        ui.showMyAccount ||
        isCustomerDialogOpen.value || isShortcutHelpOpen.value || isTableDialogOpen.value ||
        isTransferDialogOpen.value || isPendingBillsOpen.value

    // The Scaffold's content padding is passed to DashboardTabContent, so the tab content is laid
    // out clear of the header column and the bottom bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            Column {
                // Notifications set the local pending-bills flag, while sign-out, language and My
                // Account go through the view model.
                TopHeaderBar(
                    currentTime = { clock.value },
                    staff = ui.activeStaff,
                    notificationCount = ui.pendingBillCount,
                    language = ui.currentLanguage,
                    title = ui.restaurantName,
                    logoUrl = ui.logoImagePath,
                    onLanguageChange = { viewModel.setLanguage(it) },
                    onNotificationClick = { isPendingBillsOpen.value = true },
                    onSignOut = { viewModel.lockTerminal() },
                    callButton = { CallWaiterButton(ui, viewModel) },
                    onMyAccount = { viewModel.openMyAccount(true) }
                )
                // The banners stack in this order beneath the header inside the top bar's Column.
                LicenseBanner(ui, onActivateClick = { viewModel.openPlans() })
                UpdateBanner(ui, viewModel)
                CallAlertBanner(ui, viewModel)
                ReadyOrdersBanner(ui, viewModel)
                // Each banner receives the whole snapshot plus the view model.
                PendingOrdersBanner(ui, viewModel)
            }
        },
        bottomBar = {
            BottomNavBar(
                activeTab = if (ui.activeTab in ui.allowedTabs) ui.activeTab else ui.allowedTabs.firstOrNull() ?: NavTab.DASHBOARD,
                onTabSelect = { viewModel.switchTab(it) },
                badgeCount = ui.myOpenOrders.size,
                language = ui.currentLanguage,
                tabs = ui.allowedTabs
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        DashboardTabContent(
            anyDialogOpen = anyDialogOpen,
            uiState = uiState,
            viewModel = viewModel,
            rootFocus = rootFocus,
            searchFocused = searchFocused,
            swallowEnterUp = swallowEnterUp,
            tableEntry = tableEntry,
            isCustomerDialogOpen = isCustomerDialogOpen,
            isShortcutHelpOpen = isShortcutHelpOpen,
            searchFocus = searchFocus,
            isTableDialogOpen = isTableDialogOpen,
            isTransferDialogOpen = isTransferDialogOpen
        ).invoke(paddingValues)
    }

    // These are called after the Scaffold and outside its padding. They receive the same flag
    // objects the tab content sets, so a key handler that opens the customer dialog shows it here.
    BillDialogs(viewModel, ui, isPendingBillsOpen, isCustomerDialogOpen, isTableDialogOpen, isTransferDialogOpen)
    // The help dialog is hosted here rather than in BillDialogs. Dismissing it only clears the
    // local flag.
    if (isShortcutHelpOpen.value) {
        ShortcutHelpDialog(lang = ui.currentLanguage, onDismiss = { isShortcutHelpOpen.value = false })
    }
}

/**
 * The bill's dialogs, opened by view-model flags, the pending-bills list and the bill's customer,
 * table and transfer flags; the desktop and phone layouts host them alike.
 */
@Composable
internal fun BillDialogs(
    viewModel: PosViewModel,
    ui: PosUiState,
    isPendingBillsOpen: MutableState<Boolean>,
    isCustomerDialogOpen: MutableState<Boolean>,
    isTableDialogOpen: MutableState<Boolean>,
    isTransferDialogOpen: MutableState<Boolean>
) {
    // This call has no flag check, unlike the rest. It is composed every time with the full
    // snapshot.
    PlansDialog(viewModel, ui)
    // This flag is set by the tab content, for example from the customer bar's add action or when
    // a due payment cannot be taken.
    if (isCustomerDialogOpen.value) {
        // Picking a customer attaches it to the bill and closes the dialog.
        CustomerDialog(
            viewModel = viewModel,
            customersList = ui.customers,
            ordersList = ui.ordersList,
            linkedCustomerId = ui.selectedCustomerId,
            onAddCustomer = { cust ->
                viewModel.selectCustomer(cust.id)
                isCustomerDialogOpen.value = false
            },
            onDismiss = { isCustomerDialogOpen.value = false }
        )
    }
    // The source table is captured from this composition's snapshot. If it is null, picking a
    // target just closes the dialog without a transfer.
    if (isTransferDialogOpen.value) {
        // The selected table's order moves to a vacant table.
        val fromTable = ui.selectedTable
        // Only AVAILABLE tables are offered, and with a null selectedTableId none is highlighted.
        TableSelectionDialog(
            tables = ui.myTables.filter { it.status == TableStatus.AVAILABLE },
            selectedTableId = null,
            onTableSelect = { toTable ->
                if (fromTable != null) viewModel.transferTable(fromTable, toTable)
                isTransferDialogOpen.value = false
            },
            onDismiss = { isTransferDialogOpen.value = false },
            language = ui.currentLanguage
        )
    }
    // Here every table is listed and the current one is highlighted.
    if (isTableDialogOpen.value) {
        // selectTable runs before the flag clears, so the choice reaches the view model even
        // though the dialog closes in the same click.
        TableSelectionDialog(
            tables = ui.myTables,
            selectedTableId = ui.selectedTable?.id,
            onTableSelect = { table ->
                viewModel.selectTable(table)
                isTableDialogOpen.value = false
            },
            onDismiss = { isTableDialogOpen.value = false },
            language = ui.currentLanguage
        )
    }

    // The discount dialog works from the subtotal, while the split and payment dialogs get the
    // grand total.
    if (ui.isDiscountDialogOpen) {
        DiscountDialog(
            totalBeforeDiscount = ui.subtotal,
            onDismiss = { viewModel.closeDiscountDialog() },
            onApply = { amount, percentage -> viewModel.applyDiscount(amount, percentage) }
        )
    }
    if (ui.isSplitBillDialogOpen) {
        SplitBillDialog(
            grandTotal = ui.grandTotal,
            onDismiss = { viewModel.closeSplitBillDialog() }
        )
    }
    // onResumeOrder does not clear the flag here. Only onDismiss calls closeHoldOrderDialog.
    if (ui.isHoldOrderDialogOpen) {
        HoldOrderDialog(
            heldOrders = ui.heldOrders,
            onDismiss = { viewModel.closeHoldOrderDialog() },
            onResumeOrder = { viewModel.resumeHeldOrder(it) }
        )
    }
    if (ui.showMyAccount) MyAccountDialog(viewModel, ui)
    // The value from the approval dialog is passed straight to approveCancel.
    if (ui.cancelPending) {
        CancelApprovalDialog(
            onApprove = { viewModel.approveCancel(it) },
            onDismiss = { viewModel.dismissCancelApproval() }
        )
    }
    if (ui.isPaymentDialogOpen) {
        PaymentDialog(
            grandTotal = ui.grandTotal,
            onDismiss = { viewModel.closePaymentDialog() },
            onConfirmPayment = { mode, amount -> viewModel.completePayment(mode, amount) }
        )
    }
    if (ui.isInvoicePreviewDialogOpen) {
        // The numbered amounts map in order: amount is the subtotal, amount1 the tax percentage,
        // amount2 the tax amount, amount3 the discount and amount4 the grand total.
        InvoicePreviewDialog(
            restaurantName = ui.restaurantName,
            restaurantNameAr = ui.restaurantNameAr,
            branchName = ui.branchName,
            contactPhone = ui.contactPhone,
            vatId = ui.vatId,
            table = ui.selectedTable,
            activeCart = ui.activeCart,
            amount = ui.subtotal,
            amount1 = ui.taxPercentage,
            amount2 = ui.taxAmount,
            amount3 = ui.calculatedDiscount,
            amount4 = ui.grandTotal,
            onDismiss = { viewModel.closeInvoicePreview() },
            onPrintReceipt = {
                viewModel.printKotAndCashierCopy()
                viewModel.showSnackBar("🖨️ Thermal invoice printed successfully!")
                viewModel.closeInvoicePreview()
            }
        )
    }
    // A non-null request opens the dialog, and its startWithCard and printBill values are passed
    // through unchanged. Confirm reports the cash and card parts separately.
    ui.paymentEntry?.let { request ->
        PaymentEntryDialog(
            grandTotal = ui.grandTotal,
            startWithCard = request.startWithCard,
            printBill = request.printBill,
            onDismiss = { viewModel.closePaymentEntry() },
            onConfirm = { cash, card -> viewModel.confirmPaymentEntry(cash, card) }
        )
    }
    // The pending list is driven only by the local flag.
    if (isPendingBillsOpen.value) {
        // Parked bills, occupied tables and open orders; opening one closes the list and shows
        // it on the dashboard.
        val opened = { isPendingBillsOpen.value = false; viewModel.switchTab(NavTab.DASHBOARD) }
        // Discarding a parked bill does not call opened, so the list stays open. Only OCCUPIED
        // tables are listed.
        PendingBillsDialog(
            parked = ui.parkedBills,
            tables = ui.myTables.filter { it.status == TableStatus.OCCUPIED },
            onOpenParked = { viewModel.resumeParkedBill(it.id); opened() },
            onDiscardParked = { viewModel.discardParkedBill(it.id) },
            onOpenTable = { viewModel.selectTable(it); opened() },
            onDismiss = { isPendingBillsOpen.value = false },
            orders = ui.myOpenOrders,
            onOpenOrder = { viewModel.openPendingOrder(it); opened() }
        )
    }
}
