/*
 * Renders the POS screen body for whichever navigation tab is active, using one PosUiState
 * snapshot per composition. The tab is resolved against the allowed tabs first. Then one of three
 * things fills a Box: a full-page table picker, the three-panel dashboard, or another tab's
 * screen. A watermark, the table-request overlay and the table-entry badge are drawn above it. The
 * MutableState flags and focus requesters belong to the caller and are shared with the three key
 * handlers, which all receive the same set. The panel callbacks write those flags or forward
 * actions to PosViewModel.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.zennero.app.model.NavTab
import com.zennero.app.ui.components.CompactTablePanel
import com.zennero.app.ui.components.LeftTablePanel
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.RightBillingPanel
import com.zennero.app.ui.components.TableRequestsOverlay
import com.zennero.app.viewmodel.PosViewModel

/**
 * Dialog flags, search focus, table-entry text and the Enter swallow flag arrive as MutableState
 * holders rather than values, so writes from callbacks and key handlers land in the caller's state
 * and trigger its recomposition. anyDialogOpen is a plain Boolean fixed at construction, so a new
 * instance is needed for this content to see a changed value.
 */
internal class DashboardTabContent(
    private val anyDialogOpen: Boolean,
    private val uiState: State<com.zennero.app.viewmodel.PosUiState>,
    private val viewModel: PosViewModel,
    private val rootFocus: FocusRequester,
    private val searchFocused: MutableState<Boolean>,
    private val swallowEnterUp: MutableState<Boolean>,
    private val tableEntry: MutableState<String>,
    private val isCustomerDialogOpen: MutableState<Boolean>,
    private val isShortcutHelpOpen: MutableState<Boolean>,
    private val searchFocus: FocusRequester,
    private val isTableDialogOpen: MutableState<Boolean>,
    private val isTransferDialogOpen: MutableState<Boolean>,
) {
    /**
     * As an operator, an instance is called like a composable, e.g. content(padding). The padding
     * is applied before the background, so the background colour does not fill the padded margin.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Local alias for the view model, passed to panels, handlers and the other tab screens.
        val state = viewModel
        // Reading uiState.value here subscribes this composition to the state, so every new
        // PosUiState recomposes the screen. The key handlers receive uiState itself rather than
        // this snapshot, so they read the current value when a key arrives.
        val ui = uiState.value
        // Fall back to the first allowed tab (the dashboard, or the Kitchen's orders) when the
        // active tab is not allowed.
        val requested = if (ui.activeTab in ui.allowedTabs) ui.activeTab else ui.allowedTabs.firstOrNull() ?: NavTab.DASHBOARD
        // Worked example: with activeTab REPORTS and allowedTabs [ORDERS, SETTINGS], the tab
        // resolves to ORDERS. With an empty allowedTabs list, it resolves to DASHBOARD.
        val activeTab = requested
        // "Tables full page": the tables fill the dashboard until one is picked.
        val tablesOnly = activeTab == NavTab.DASHBOARD && ui.tablesOnDashboard && ui.tablesFullPage && ui.selectedTable == null

        // Box children draw in declaration order, so the tab content sits at the bottom, then the
        // watermark, then the request overlay, then the table-entry badge on top.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // selectedTable is passed as null because tablesOnly already requires it to be null.
            // Once ui.selectedTable becomes non-null, tablesOnly turns false and the normal
            // dashboard layout replaces this panel. In this mode the dashboard's key handlers,
            // focus anchor and dialog-focus effect are not composed, and no shortcut-help callback
            // is given to the panel.
            if (tablesOnly) LeftTablePanel(
                tables = ui.myTables,
                selectedTable = null,
                onTableSelect = { state.selectTable(it) },
                modifier = Modifier.fillMaxSize(),
                currentLanguage = ui.currentLanguage
            ) else when (activeTab) {
                // Keyboard handling, focus anchoring and the responsive three-panel layout all
                // exist only in this branch, so other tabs compose none of them.
                NavTab.DASHBOARD -> {
                    // Screen info comes from a composition local and supplies the isNarrow and
                    // isVeryNarrow flags plus widthDp, which drive every width decision below.
                    val info = LocalScreenInfo.current
                    val narrow = info.isNarrow
                    // Re-run the focus handling whenever the dialog state changes,
                    // taking the search field's focus into account.
                    androidx.compose.runtime.LaunchedEffect(anyDialogOpen) {
                        // LaunchedEffect keyed on anyDialogOpen cancels the previous run and
                        // starts a new one each time the flag changes between constructions,
                        // passing the current search-focus state and the root focus requester.
                        focusOnDialogEffect(anyDialogOpen, searchFocused, rootFocus)
                    }

                    // Compose delivers onPreviewKeyEvent from the root down before the focused
                    // child sees the key, including the search field. onKeyEvent runs on the way
                    // back up only if no child consumed the key. focusRequester is placed before
                    // focusable so that rootFocus targets this row's focus node. Weights: on a
                    // wide screen 0.25 + 0.45 + 0.30 split the row. On a narrow screen the compact
                    // panel takes a fixed width and 0.58 / 0.42 share the rest.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .onPreviewKeyEvent(
                                dashboardPreviewKeyHandler(
                                    swallowEnterUp = swallowEnterUp,
                                    tableEntry = tableEntry,
                                    anyDialogOpen = anyDialogOpen,
                                    viewModel = state,
                                    uiState = uiState,
                                    isCustomerDialogOpen = isCustomerDialogOpen,
                                    isShortcutHelpOpen = isShortcutHelpOpen,
                                    searchFocused = searchFocused,
                                    searchFocus = searchFocus
                                )
                            )
                            .onKeyEvent(
                                dashboardKeyHandler(
                                    anyDialogOpen = anyDialogOpen,
                                    viewModel = state,
                                    uiState = uiState,
                                    isCustomerDialogOpen = isCustomerDialogOpen,
                                    isShortcutHelpOpen = isShortcutHelpOpen,
                                    searchFocused = searchFocused,
                                    tableEntry = tableEntry,
                                    swallowEnterUp = swallowEnterUp,
                                    searchFocus = searchFocus
                                )
                            )
                            // Focus anchor for the dashboard's keyboard shortcuts
                            .focusRequester(rootFocus)
                            .focusable(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // ═══ LEFT TABLE PANEL ═══
                        // Narrow screens get a compact table strip, very narrow
                        // screens none, wide screens the full panel.
                        // "Show tables" off: no table panel.
                        if (ui.tablesOnDashboard && narrow && !info.isVeryNarrow) {
                            // Only reached on narrow, not very narrow, screens. Worked example:
                            // widthDp 850 gives a 128.dp strip, and widthDp 1000 gives 150.dp. On
                            // very narrow screens no table panel is drawn and the menu and billing
                            // columns split the full width 0.58 / 0.42.
                            val compactWidth = if (info.widthDp < 900) 128.dp else 150.dp
                            CompactTablePanel(
                                tables = ui.myTables,
                                selectedTable = ui.selectedTable,
                                onTableSelect = { state.selectTable(it) },
                                modifier = Modifier.width(compactWidth).fillMaxHeight(),
                                currentLanguage = ui.currentLanguage,
                                onShowShortcuts = { isShortcutHelpOpen.value = true }
                            )
                        }
                        // Wide screens only. When tablesOnDashboard is false, only the 0.45 and
                        // 0.30 weights remain. Row normalises weights among weighted children, so
                        // the menu gets 60% of the width and billing gets 40%.
                        if (ui.tablesOnDashboard && !narrow) {
                            LeftTablePanel(
                                tables = ui.myTables,
                                selectedTable = ui.selectedTable,
                                onTableSelect = { state.selectTable(it) },
                                modifier = Modifier.weight(0.25f).fillMaxHeight(),
                                currentLanguage = ui.currentLanguage,
                                onShowShortcuts = { isShortcutHelpOpen.value = true }
                            )
                        }

                        // ═══ CENTER MENU PANEL ═══
                        com.zennero.app.ui.components.CenterMenuPanel(
                            categories = ui.categories,
                            selectedCategoryId = ui.selectedCategoryId,
                            menuItems = ui.filteredMenuItems,
                            searchQuery = ui.searchQuery,
                            selectedFilter = ui.selectedFilter,
                            onCategorySelect = { state.selectCategory(it) },
                            onFilterSelect = { state.selectFilter(it) },
                            onSearchChange = { state.setSearchQuery(it) },
                            onItemAddToCart = { state.addToCart(it) },
                            modifier = Modifier.weight(if (narrow) 0.58f else 0.45f).fillMaxHeight(),
                            currentLanguage = ui.currentLanguage,
                            itemImages = ui.itemImages,
                            searchFocus = searchFocus,
                            onSearchFocusChanged = { searchFocused.value = it },
                            onSearchKey = centerMenuKeyHandler(
                                anyDialogOpen = anyDialogOpen,
                                viewModel = state,
                                uiState = uiState,
                                isCustomerDialogOpen = isCustomerDialogOpen,
                                isShortcutHelpOpen = isShortcutHelpOpen,
                                searchFocused = searchFocused,
                                tableEntry = tableEntry,
                                swallowEnterUp = swallowEnterUp,
                                searchFocus = searchFocus
                            ),
                            itemDiscounts = ui.activeItemDiscounts
                        )

                        // ═══ RIGHT BILLING PANEL ═══
                        Column(
                            modifier = Modifier.weight(if (narrow) 0.42f else 0.30f).fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // ─── CUSTOMER BAR ───
                            // Customer attached to the active bill.
                            val custName = ui.customers
                                .firstOrNull { it.id == ui.selectedCustomerId }

                            // custName is the matching customer object, or null when no customer
                            // in ui.customers has the selected id, and the bar receives that
                            // nullable value. onAdd only raises the caller's dialog flag. onClear
                            // passes null to selectCustomer.
                            com.zennero.app.ui.components.CustomerBar(
                                customer = custName,
                                onAdd = { isCustomerDialogOpen.value = true },
                                onClear = { state.selectCustomer(null) }
                            )
                            // weight(1f) inside the Column makes the billing panel fill whatever
                            // height the customer bar leaves. Callbacks passed as null are how
                            // missing permissions reach the panel (cash without bill, drawer,
                            // quick notes, due payment, check-bill print). onSelectTableClick does
                            // nothing on a wide screen with tables shown, because the left panel
                            // is already visible there. onDuePayment opens the customer dialog
                            // only when quickDuePayment returns false. showQuickPayments is fixed
                            // at true here. The bill clock is hidden only on very narrow screens.
                            RightBillingPanel(
                                selectedTable = ui.selectedTable,
                                cart = ui.activeCart,
                                subtotal = ui.subtotal,
                                taxPercentage = ui.taxPercentage,
                                taxAmount = ui.taxAmount,
                                calculatedDiscount = ui.calculatedDiscount,
                                grandTotal = ui.grandTotal,
                                onUpdateQuantity = { item, qty ->
                                    state.updateCartQuantity(item, qty)
                                },
                                onRemoveItem = { state.removeFromCart(it) },
                                onSaveKotClick = { state.createActiveKotOrder() },
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                                onQuickCash = { state.quickCashPayment() },
                                onQuickCard = { state.quickCardPayment() },
                                onQuickOnline = { state.quickOnlinePayment() },
                                // Cash without a bill — only with the cashNoBill
                                // permission, otherwise null.
                                onCashNoBill = if (ui.perms.cashNoBill)
                                    ({ state.quickCashPaymentNoBill() }) else null,
                                // Cash-drawer open — only with the openDrawer permission.
                                onOpenDrawer = if (ui.perms.openDrawer)
                                    ({ state.openCashDrawer() }) else null,
                                showQuickPayments = true,
                                currentLanguage = ui.currentLanguage,
                                onDiscountClick = { state.openDiscountDialog() },
                                onSplitBillClick = { state.openSplitBillDialog() },
                                onHoldBill = { state.holdCurrentOrder() },
                                onOpenPaymentDialog = { state.openPaymentDialog() },
                                onUpdateItemNotes = { item, note -> state.updateCartItemNotes(item, note) },
                                onUpdateItemPrice = { item, price, saveToMenu -> state.updateCartItemPrice(item, price, saveToMenu) },
                                // On a narrow screen, or with no table panel shown, this opens the table picker.
                                onSelectTableClick = {
                                    if (narrow || !ui.tablesOnDashboard) isTableDialogOpen.value = true
                                },
                                onTransferClick = { isTransferDialogOpen.value = true },
                                sentUnits = { item -> state.sentUnitsOf(item) },
                                returnableUnits = { item -> state.returnableUnitsOf(item) },
                                canUndoReturn = { item -> state.canUndoReturn(item) },
                                onReturnItem = { item, qty -> state.returnItem(item, qty) },
                                activeStaffName = ui.activeStaff.name,
                                // Car delivery details of the active order.
                                carDeliveryInfo = ui.isCarDelivery,
                                carNumber = ui.carNumber,
                                carMobile = ui.carMobile,
                                onCarDeliveryChange = { del, car, mob ->
                                    state.setCarDelivery(del, car, mob)
                                },
                                showBillClock = !info.isVeryNarrow,
                                quickNotes = ui.quickNotes,
                                onQuickNotesChange = if (ui.perms.editQuickNotes)
                                    ({ state.setQuickNotes(it) }) else null,
                                // Due payment — gated by the cashNoBill permission; if it
                                // can't be taken, the customer dialog opens.
                                onDuePayment = if (ui.perms.cashNoBill)
                                    ({ if (!state.quickDuePayment()) isCustomerDialogOpen.value = true }) else null,
                                whatsappBill = ui.whatsappBillEnabled,
                                onToggleWhatsappBill = { state.toggleWhatsappBill() },
                                // Check bill (the unpaid bill printed) — with the quickPay permission.
                                onQuickPrint = if (ui.perms.quickPay) ({ state.printCheckBill() }) else null,
                                hiddenPayButtons = ui.hiddenPayButtons,
                                heldCount = ui.heldOrders.size,
                                onOpenHeldOrders = { state.openHoldOrderDialog() }
                            )
                        }
                    }
                }
                // The Orders tab gets the view model and language only; this tab and the ones
                // below replace the whole dashboard row.
                NavTab.ORDERS -> OrdersScreenView(
                    viewModel = state,
                    currentLanguage = ui.currentLanguage
                )
                // Reports receives its order list, restaurant, branch and branch-device data from
                // this composition's snapshot, plus the view model.
                NavTab.REPORTS -> ReportsScreenView(
                    currentLanguage = ui.currentLanguage,
                    ordersList = ui.ordersList,
                    restaurantName = ui.restaurantName,
                    branchName = ui.branchName,
                    branches = ui.branches,
                    isBranchDevice = ui.isBranchDevice,
                    viewModel = state
                )
                // Inventory is called with positional arguments: view model first, then language.
                NavTab.INVENTORY -> com.zennero.app.ui.screens.InventoryScreenView(state, ui.currentLanguage)
                // Offers receives the view model only.
                NavTab.OFFERS -> OffersScreenView(viewModel = state)
                // Settings receives the view model only.
                NavTab.SETTINGS -> SettingsScreenView(viewModel = state)
            }

            // Logo watermark, drawn beneath the table-request overlay.
            com.zennero.app.ui.components.LogoWatermark(logoPath = ui.logoImagePath)

            // Table request overlay — shown on every tab.
            TableRequestsOverlay(
                viewModel = state,
                requests = ui.tableRequests,
                currencySymbol = ui.currencySymbol,
                modifier = Modifier.align(Alignment.TopEnd)
            )

            // ═══ TABLE ENTRY INDICATOR ═══
            if (tableEntry.value.isNotEmpty() && activeTab == NavTab.DASHBOARD) {
                // The badge shows the raw tableEntry text whenever it is non-empty and the
                // resolved tab is DASHBOARD, including in tables-only mode. On other tabs it stays
                // hidden even if tableEntry still holds text, since nothing in this function
                // clears it.
                TableEntryBadge(
                    digits = tableEntry.value,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp)
                )
            }
        }
    }
}
