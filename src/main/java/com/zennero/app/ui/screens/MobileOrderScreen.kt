/*
 * Renders the phone point-of-sale screen: MobileOrderScreen reads only the current language from
 * the PosViewModel state flow, sets the app language and layout direction for everything below,
 * and hands off to MobileOrderContent. MobileOrderContent collects the full UI state and shows
 * AuthScreen until the user is authenticated. After that it builds a Scaffold with a top bar of
 * branch, table and settings actions, a bottom navigation bar filtered by staff role, the selected
 * tab's body and floating buttons. Dialogs come from two sources: local remembered flags set by
 * this screen's callbacks, and open flags kept in the view model that only view model calls can
 * clear.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.ListAlt
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material.icons.rounded.ViewQuilt
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.zennero.app.model.Localization
import com.zennero.app.model.NavTab
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.components.CustomerDialog
import com.zennero.app.ui.components.DiscountDialog
import com.zennero.app.ui.components.HoldOrderDialog
import com.zennero.app.ui.components.InvoicePreviewDialog
import com.zennero.app.ui.components.LicenseBanner
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.PaymentDialog
import com.zennero.app.ui.components.PlansDialog
import com.zennero.app.ui.components.ProvideScreenInfo
import com.zennero.app.ui.components.SplitBillDialog
import com.zennero.app.ui.components.TableSelectionDialog
import com.zennero.app.ui.components.UpdateBanner
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Collects a language-only flow, so this outer layer recomposes only when the language changes,
 * not on every UI state update. The language sets both the text language and the layout direction
 * for the whole screen tree.
 */
@Composable
fun MobileOrderScreen(
    viewModel: PosViewModel,
    modifier: Modifier = Modifier
) {
    // Extract the language and only emit when it changes
    val language by remember { viewModel.uiState.map { it.currentLanguage }.distinctUntilChanged() }.collectAsState(initial = viewModel.uiState.value.currentLanguage)
    // Only the exact value "Arabic" switches to right-to-left. Every other language value,
    // including the other four in the top-bar menu, lays out left to right.
    val direction = if (language == "Arabic") LayoutDirection.Rtl else LayoutDirection.Ltr

    // Descendants read the language from LocalAppLanguage, and all Compose layouts below mirror
    // automatically when the direction is Rtl.
    CompositionLocalProvider(
        LocalAppLanguage provides language,
        LocalLayoutDirection provides direction
    ) {
        ProvideScreenInfo {
            MobileOrderContent(
                viewModel = viewModel,
                modifier = modifier
            )
        }
    }
}

/**
 * Reads the whole UI state, so any state change recomposes this body. That is why the
 * language-dependent locals are provided one level up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MobileOrderContent(
    viewModel: PosViewModel,
    modifier: Modifier = Modifier
) {
    // uiState is a delegated local, so its nested properties cannot be smart-cast after a null
    // check. This is why selectedTable is still read with ?. below.
    val uiState by viewModel.uiState.collectAsState()
    // These flags live only in this composition. They survive recomposition but use plain
    // remember, so they reset to false whenever this composable leaves and re-enters composition.
    val snackbarHostState = remember { SnackbarHostState() }
    val showCart = remember { mutableStateOf(false) }
    val showSelectTable = remember { mutableStateOf(false) }
    val showTransfer = remember { mutableStateOf(false) }
    // Nothing else in this function reads the printers flag.
    val showPrinters = remember { mutableStateOf(false) }
    val showCustomer = remember { mutableStateOf(false) }

    // Propagate view model snackBar message into snackbar presentation
    LaunchedEffect(uiState.snackBarMessage) {
        // Keyed on the message value, the effect restarts when a new message arrives. Cancelling
        // the previous run also cancels its showSnackbar, so the older snackbar is dropped and its
        // dismissSnackBar call never runs.
        val msgKey = uiState.snackBarMessage
        if (msgKey != null) {
            val lang = uiState.currentLanguage
            // The message is treated as a Localization key and resolved in the language current
            // when it is shown. A later language switch does not re-translate a snackbar that is
            // already visible.
            val resolvedMsg = Localization.get(msgKey, lang)
            // showSnackbar suspends until the snackbar times out or is dismissed, so the view
            // model message is cleared only after it has been displayed.
            snackbarHostState.showSnackbar(resolvedMsg)
            // Clearing the message sets the key back to null. That restarts the effect with
            // nothing to show, and it lets the same key be posted again later and still trigger a
            // snackbar.
            viewModel.dismissSnackBar()
        }
    }

    // The early return also skips every dialog block at the end of this function, so no dialog can
    // appear on top of the login screen.
    if (!uiState.isAuthenticated) {
        AuthScreen(viewModel = viewModel)
        return
    } else {
        // Automatically close the cart if it becomes empty
        LaunchedEffect(uiState.activeCart.isEmpty()) {
            // Keyed on the empty/non-empty boolean, this runs only on entry and on transitions.
            // Removing the last item closes the cart, but changes in item count while the cart is
            // non-empty do not restart it.
            if (uiState.activeCart.isEmpty()) {
                showCart.value = false
            }
        }

        // Restrict Orders tab for Waiter on mobile
        val filteredTabs = uiState.allowedTabs.filter { tab ->
            if (uiState.activeStaff.role == "Waiter" && tab == NavTab.ORDERS) {
                // A staff role of exactly "Waiter" loses the Orders tab. For example, allowed
                // [DASHBOARD, TABLES, ORDERS] becomes [DASHBOARD, TABLES]. Any other role keeps
                // every allowed tab.
                false
            } else {
                true
            }
        }

        // Determine valid active tab on phone
        val currentTab = if (uiState.activeTab in filteredTabs) {
            // The view model's activeTab is left untouched. Only the displayed tab falls back, so
            // a hidden or disallowed tab shows the Dashboard instead.
            uiState.activeTab
        } else {
            // DASHBOARD is used even if it is not in filteredTabs, in which case no bottom bar
            // item appears selected.
            NavTab.DASHBOARD
        }

        Scaffold(
            modifier = modifier.fillMaxSize(),
            topBar = {
                Column {
                    // The title column takes the full width, so the action icons are placed after
                    // it on the far side. In right-to-left mode that is the left edge.
                    TopAppBar(
                        title = {
                            // 1. LEFT (Branch & Active Table)
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    text = uiState.branchName,
                                    style = MaterialTheme.typography.titleMedium,
                                    maxLines = 1
                                )
                                // With a table selected the line shows its number. Otherwise
                                // the staff name.
                                if (uiState.selectedTable != null) {
                                    // The table label is built from a hard-coded prefix per
                                    // language rather than a Localization key, so it covers only
                                    // these five language values and falls back to English for any
                                    // other.
                                    Text(
                                        text = when (uiState.currentLanguage) {
                                            "Arabic" -> "🍽️ طاولة ${uiState.selectedTable?.tableNumber}"
                                            "Bengali" -> "🍽️ টেবিল ${uiState.selectedTable?.tableNumber}"
                                            "Hindi" -> "🍽️ टेबल ${uiState.selectedTable?.tableNumber}"
                                            "Urdu" -> "🍽️ میز ${uiState.selectedTable?.tableNumber}"
                                            else -> "🍽️ Table ${uiState.selectedTable?.tableNumber}"
                                        },
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.secondary,
                                        maxLines = 1
                                    )
                                } else {
                                    // With no table selected, the second line shows the logged-in
                                    // staff member instead.
                                    Text(
                                        text = "👤 ${uiState.activeStaff.name}",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.secondary,
                                        maxLines = 1
                                    )
                                }
                            }

                        },
                        actions = {
                                    // 2. RIGHT SIDE (Icons)
                                    // Language Selector Dropdown
                                    var showLangMenu by remember { mutableStateOf(false) }
                                    val langOptions = listOf("English", "Arabic", "Bengali", "Hindi", "Urdu")
                                    Box {
                                        // Tapping only opens the menu. The language changes when
                                        // an item in the DropdownMenu below is chosen.
                                        TextButton(
                                            onClick = { showLangMenu = true },
                                            modifier = Modifier.height(32.dp).padding(end = 2.dp),
                                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
                                        ) {
                                            val currLangKey = uiState.currentLanguage
                                            // Shows the first three characters of the current
                                            // language's name as resolved in that same language.
                                            // For example, a resolved name "English" appears as
                                            // "Eng".
                                            Text(text = "🌐 ${Localization.get(currLangKey, currLangKey).take(3)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                        }
                                        DropdownMenu(
                                            expanded = showLangMenu,
                                            onDismissRequest = { showLangMenu = false },
                                            modifier = Modifier.background(MaterialTheme.colorScheme.surface)
                                        ) {
                                            // Each option is named in the current UI language, and
                                            // the current one is drawn bold in the primary color.
                                            // Picking one calls setLanguage, and
                                            // MobileOrderScreen's language flow then updates the
                                            // text and the direction.
                                            langOptions.forEach { lang ->
                                                DropdownMenuItem(
                                                    text = {
                                                        Text(
                                                            text = Localization.get(lang, uiState.currentLanguage),
                                                            fontWeight = if (uiState.currentLanguage == lang) FontWeight.Bold else FontWeight.Normal,
                                                            color = if (uiState.currentLanguage == lang) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                                                        )
                                                    },
                                                    onClick = {
                                                        viewModel.setLanguage(lang)
                                                        showLangMenu = false
                                                    }
                                                )
                                            }
                                        }
                                    }

                                    // Save Layout Button
                                    IconButton(onClick = { viewModel.saveBranchLayout() }, modifier = Modifier.height(32.dp)) {
                                        // The icon's content description is a fixed English
                                        // string, as are those of the other action icons.
                                        Icon(Icons.Rounded.Save, "Save Layout", tint = MaterialTheme.colorScheme.secondary)
                                    }

                                    // Printers config
                                    IconButton(onClick = { showPrinters.value = true }, modifier = Modifier.height(32.dp)) {
                                        // This only sets a local flag. No printers dialog is
                                        // composed in this function.
                                        Icon(Icons.Rounded.Print, "Printers", tint = MaterialTheme.colorScheme.onSurface)
                                    }

                                    // Sync
                                    IconButton(onClick = { viewModel.syncData() }, modifier = Modifier.height(32.dp)) {
                                        // Syncing takes precedence for the tint. Otherwise the
                                        // tint is green when online and red when offline. The icon
                                        // itself depends only on isOnlineMode, so a sync in
                                        // progress changes only its color.
                                        val syncTint = if (uiState.isSyncing) MaterialTheme.colorScheme.secondary else if (uiState.isOnlineMode) Color(0xFF10B981) else Color(0xFFEF4444)
                                        Icon(if (uiState.isOnlineMode) Icons.Rounded.Wifi else Icons.Rounded.CloudOff, "Sync", tint = syncTint)
                                    }

                            // Logout
                            IconButton(onClick = { viewModel.logout() }, modifier = Modifier.height(32.dp)) {
                                // Logout is delegated entirely to the view model. This screen
                                // switches to AuthScreen only when isAuthenticated becomes false
                                // in the collected state.
                                Icon(Icons.Rounded.Logout, "Logout", tint = MaterialTheme.colorScheme.error)
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryMaroonDark)
                    )
                    
                    // The banners sit under the app bar inside the topBar slot, so the Scaffold
                    // content padding accounts for their height. Activating from the license
                    // banner goes through openPlans.
                    LicenseBanner(uiState = uiState, onActivateClick = { viewModel.openPlans() })
                    // PlansDialog is composed here on every top bar composition and receives the
                    // whole state. What it shows depends on its own use of uiState and the view
                    // model.
                    PlansDialog(viewModel = viewModel, uiState = uiState)
                    UpdateBanner(uiState = uiState, viewModel = viewModel)
                }
            },
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface, modifier = Modifier.height(56.dp)) {
                    // One item is created per filtered tab, in allowedTabs order. Tapping an item
                    // sets the view model's tab, and the next state emission recomputes
                    // currentTab.
                    filteredTabs.forEach { tab ->
                        val isSelected = (currentTab == tab)
                        NavigationBarItem(
                            selected = isSelected,
                            onClick = { 
                                viewModel.setTab(tab) 
                            },
                            icon = {
                                val icon = when (tab) {
                                    // Both the icon and the label whens are expressions with no
                                    // else branch, so they must cover every NavTab case. Adding a
                                    // tab requires a branch in each, plus one in the body switch
                                    // below.
                                    NavTab.DASHBOARD -> Icons.Rounded.Dashboard
                                    NavTab.TABLES -> Icons.Rounded.GridView
                                    NavTab.ORDERS -> Icons.Rounded.ListAlt
                                    NavTab.HISTORY -> Icons.Rounded.History
                                    NavTab.REPORTS -> Icons.Rounded.Insights
                                    NavTab.SETTINGS -> Icons.Rounded.Settings
                                }
                                Icon(
                                    imageVector = icon,
                                    contentDescription = tab.title,
                                    modifier = Modifier.size(18.dp)
                                )
                            },
                            label = {
                                Text(
                                    when (tab) {
                                        NavTab.DASHBOARD -> Localization.get("nav_dashboard_short", uiState.currentLanguage)
                                        NavTab.TABLES -> Localization.get("nav_tables_short", uiState.currentLanguage)
                                        NavTab.ORDERS -> Localization.get("nav_orders_short", uiState.currentLanguage)
                                        NavTab.HISTORY -> Localization.get("nav_history_short", uiState.currentLanguage)
                                        NavTab.REPORTS -> Localization.get("nav_reports_short", uiState.currentLanguage)
                                        NavTab.SETTINGS -> Localization.get("nav_settings_short", uiState.currentLanguage)
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                    }
                }
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            }
        ) { paddingValues ->
            // Render selected main screen body
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
                // The body follows currentTab, not activeTab, so a filtered-out tab never renders
                // its content.
                when (currentTab) {
                    NavTab.DASHBOARD -> {
                        DashboardTab(viewModel, uiState)
                    }
                    NavTab.TABLES -> {
                        TablesTab(viewModel, uiState)
                    }
                    NavTab.ORDERS -> {
                        // isMobile = true, and the callbacks only flip this screen's local flags.
                        // The dialogs they open are composed after the Scaffold.
                        TakeOrderTab(
                            viewModel = viewModel,
                            uiState = uiState,
                            isMobile = true,
                            onCheckout = { showCart.value = true },
                            onOpenCustomer = { showCustomer.value = true },
                            onSelectTable = { showSelectTable.value = true },
                            onTransferTable = { showTransfer.value = true }
                        )
                    }
                    NavTab.HISTORY -> {
                        OrderHistoryTab(viewModel = viewModel, uiState = uiState)
                    }
                    NavTab.REPORTS -> {
                        ReportsTab(viewModel, uiState)
                    }
                    NavTab.SETTINGS -> {
                        SettingsTab(viewModel, uiState)
                    }
                }

                // Float layout toggle button
                if (currentTab == NavTab.TABLES) {
                    // Shown only on the Tables tab. zIndex keeps it above the tab body, and its
                    // colors and icon reflect isEditMode, which toggleEditMode flips in the view
                    // model.
                    FloatingActionButton(
                        onClick = { viewModel.toggleEditMode() },
                        containerColor = if (uiState.isEditMode) primaryMaroon else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (uiState.isEditMode) Color.White else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).zIndex(100f)
                    ) {
                        Icon(
                            imageVector = if (uiState.isEditMode) Icons.Rounded.Done else Icons.Rounded.ViewQuilt,
                            contentDescription = "Edit Map"
                        )
                    }
                } else if (currentTab == NavTab.ORDERS) {
                    // Cart FAB
                    FloatingActionButton(
                        onClick = { showCart.value = true },
                        containerColor = MaterialTheme.colorScheme.secondary,
                        contentColor = Color.White,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
                    ) {
                        // TopEnd alignment plus the offset pushes the badge slightly outside the
                        // icon's corner.
                        Box(contentAlignment = Alignment.TopEnd) {
                            Icon(Icons.Rounded.ShoppingCart, "Cart")
                            if (uiState.activeCart.isNotEmpty()) {
                                Badge(
                                    modifier = Modifier.offset(x = 4.dp, y = (-4).dp),
                                    containerColor = primaryMaroon,
                                    contentColor = Color.White
                                ) {
                                    // The count is the number of entries in activeCart. The badge
                                    // is hidden entirely when the cart is empty rather than
                                    // showing zero.
                                    Text(text = "${uiState.activeCart.size}", fontSize = 8.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // --- Customer dialog ---
    if (showCustomer.value) {
        // Choosing a customer links it by id through selectCustomer and closes the dialog.
        // Dismissing closes it without changing the linked customer.
        CustomerDialog(
            viewModel = viewModel,
            customersList = uiState.customers,
            ordersList = uiState.ordersList,
            linkedCustomerId = uiState.selectedCustomerId,
            onAddCustomer = { cust ->
                viewModel.selectCustomer(cust.id)
                showCustomer.value = false
            },
            onDismiss = { showCustomer.value = false }
        )
    }

    // --- Transfer Table Dialog ---
    if (showTransfer.value) {
        // The source table is captured when the dialog is composed. If no table is selected,
        // choosing a destination just closes the dialog without a transfer.
        val fromTab = uiState.selectedTable
        // Only tables with AVAILABLE status are offered as destinations, and none is
        // pre-highlighted.
        val availableTables = uiState.myTables.filter { it.status == TableStatus.AVAILABLE }
        TableSelectionDialog(
            tables = availableTables,
            selectedTableId = null,
            onTableSelect = { toTable ->
                if (fromTab != null) {
                    viewModel.transferTable(fromTab, toTable)
                }
                showTransfer.value = false
            },
            onDismiss = { showTransfer.value = false },
            language = uiState.currentLanguage
        )
    }

    // --- Select Table Dialog ---
    if (showSelectTable.value) {
        // Unlike the transfer dialog, every table is listed, and the currently selected one is
        // highlighted by id.
        TableSelectionDialog(
            tables = uiState.myTables,
            selectedTableId = uiState.selectedTable?.id,
            onTableSelect = { table ->
                viewModel.selectTable(table)
                showSelectTable.value = false
            },
            onDismiss = { showSelectTable.value = false },
            language = uiState.currentLanguage
        )
    }



    // --- Discount Dialog ---
    if (uiState.isDiscountDialogOpen) {
        // This dialog and the next four are opened and closed through view model flags, so they
        // survive changes to this screen's local state and must be closed through the view model's
        // close calls.
        DiscountDialog(
            subtotal = uiState.subtotal,
            onDismiss = { viewModel.closeDiscountDialog() },
            onApply = { value, type -> viewModel.applyDiscount(value, type) }
        )
    }

    // --- Split Bill Dialog ---
    if (uiState.isSplitBillDialogOpen) {
        // Only the grand total is passed in, and dismissing is the sole callback, so this dialog
        // reports no split result back to the view model.
        SplitBillDialog(
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closeSplitBillDialog() }
        )
    }

    // --- Hold Order Dialog ---
    if (uiState.isHoldOrderDialogOpen) {
        // Resuming passes the chosen held order to the view model. Closing the dialog is left to
        // the view model or onDismiss.
        HoldOrderDialog(
            heldOrders = uiState.heldOrders,
            onDismiss = { viewModel.closeHoldOrderDialog() },
            onResume = { viewModel.resumeHeldOrder(it) }
        )
    }

    // --- Execute Payment Dialog ---
    if (uiState.isPaymentDialogOpen) {
        // After completePayment the local cart flag is cleared. The payment dialog's own open flag
        // is left for the view model to reset.
        PaymentDialog(
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closePaymentDialog() },
            onConfirm = { mode, received ->
                viewModel.completePayment(mode, received)
                // Close the cart
                showCart.value = false
            }
        )
    }

    // --- Invoice preview receipt modal ---
    if (uiState.isInvoicePreviewDialogOpen) {
        // The preview reads the live cart and totals from the state, so it reflects any cart
        // change made while it is open.
        InvoicePreviewDialog(
            restaurantName = uiState.restaurantName,
            restaurantNameAr = uiState.restaurantNameAr,
            branchName = uiState.branchName,
            contactPhone = uiState.contactPhone,
            vatId = uiState.vatId,
            table = uiState.selectedTable,
            items = uiState.activeCart,
            subtotal = uiState.subtotal,
            taxRate = uiState.taxPercentage,
            taxAmount = uiState.taxAmount,
            discountAmount = uiState.calculatedDiscount,
            grandTotal = uiState.grandTotal,
            onDismiss = { viewModel.closeInvoicePreview() },
            onPrint = {
                viewModel.printKotAndCashierCopy()
                viewModel.showSnackBar("🖨️ Thermal invoice printed successfully!")
                viewModel.closeInvoicePreview()
                // Close the cart
                showCart.value = false
            }
        )
    }
}
