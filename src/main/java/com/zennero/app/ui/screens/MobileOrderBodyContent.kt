/*
 * Picks what fills the padded content area: the printer settings when that flag is set, otherwise
 * a full-page table list or the screen for the current tab, and then stacks a logo watermark and a
 * table-request overlay on top. The constructor takes the view model, the fixed tab and several
 * caller-owned state holders. invoke reads them on each composition and passes the view model and
 * those holders down. Because every read goes through uiState.value, any change to the UI state
 * recomposes this body with the new values.
 */
package com.zennero.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.ui.components.CenterMenuPanel
import com.zennero.app.ui.components.DashboardHero
import com.zennero.app.ui.components.LeftTablePanel
import com.zennero.app.ui.components.LogoWatermark
import com.zennero.app.ui.components.TableRequestsOverlay
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Implements the composable function type taking PaddingValues, so an instance can be passed
 * directly wherever such a content lambda is expected. The tab is fixed per instance, while the
 * MutableState fields are shared with the caller and with the overlay below.
 */
class MobileOrderBodyContent(
    private val model: PosViewModel,
    private val tab: NavTab,
    private val showPrinters: MutableState<Boolean>,
    private val uiState: State<PosUiState>,
    private val showCart: MutableState<Boolean>,
    private val isCustomerDialogOpen: MutableState<Boolean>,
    private val showTableSelection: MutableState<Boolean>,
    private val showTransferDialog: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The padding is applied before the background, so the background fills only the inset
        // area. Children of a Box draw in composition order, so the watermark and request overlay
        // composed last sit above whichever screen was chosen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // Printer Settings Replaces All Tabs
            if (showPrinters.value) {
                // The printer flag takes precedence over the selected tab. While it is true, the
                // tab's own screen is never composed. This call opens on the printer settings, which
                // the SETTINGS tab call does not.
                SettingsScreenView(viewModel = model, openOnPrinters = true)
            } else if (tab == NavTab.DASHBOARD && uiState.value.tablesOnDashboard && uiState.value.tablesFullPage && uiState.value.selectedTable == null) {
                // "Tables full page": the tables fill the dashboard until one is picked.
                LeftTablePanel(
                    tables = uiState.value.myTables,
                    selectedTable = null,
                    onTableSelect = { model.selectTable(it) },
                    modifier = Modifier.fillMaxSize(),
                    currentLanguage = uiState.value.currentLanguage
                )
            } else {
                // DASHBOARD still reaches this branch when any full-page condition fails, for
                // example once a table is selected or tables are not shown on the dashboard.
                when (tab) {
                    NavTab.ORDERS -> {
                        OrdersScreenView(model, uiState.value.currentLanguage)
                    }
                    // Unlike the other tabs, reports get individual fields copied out of the UI
                    // state along with the view model, so every one of those fields must be kept
                    // current in the state.
                    NavTab.REPORTS -> {
                        ReportsScreenView(
                            currentLanguage = uiState.value.currentLanguage,
                            ordersList = uiState.value.ordersList,
                            restaurantName = uiState.value.restaurantName,
                            branchName = uiState.value.branchName,
                            branches = uiState.value.branches,
                            isBranchDevice = uiState.value.isBranchDevice,
                            viewModel = model
                        )
                    }
                    NavTab.INVENTORY -> {
                        InventoryScreenView(model, uiState.value.currentLanguage)
                    }
                    NavTab.OFFERS -> {
                        OffersScreenView(viewModel = model)
                    }
                    NavTab.SETTINGS -> {
                        SettingsScreenView(viewModel = model)
                    }
                    NavTab.DASHBOARD -> {
                        Column(modifier = Modifier.fillMaxSize()) {
                            // The hero is dropped while the cart is open, which hands its height
                            // to the menu panel below.
                            if (!showCart.value) {
                                DashboardHero(
                                    activeStaffName = uiState.value.activeStaff.name,
                                    activeStaffRole = uiState.value.activeStaff.role,
                                    lang = uiState.value.currentLanguage,
                                    currencySymbol = uiState.value.currencySymbol,
                                    ordersList = uiState.value.ordersList,
                                    myTables = uiState.value.myTables,
                                    canSeeSales = uiState.value.perms.seeSales
                                )
                            }

                            // weight(1f) gives the menu whatever height the Column has left after
                            // the hero, or the full height when the hero is hidden. The callbacks
                            // forward each user action straight to the matching view model method.
                            CenterMenuPanel(
                                categories = uiState.value.categories,
                                selectedCategoryId = uiState.value.selectedCategoryId,
                                menuItems = uiState.value.filteredMenuItems,
                                searchQuery = uiState.value.searchQuery,
                                selectedFilter = uiState.value.selectedFilter,
                                onCategorySelect = { id -> model.selectCategory(id) },
                                onFilterSelect = { filter: FoodFilter -> model.selectFilter(filter) },
                                onSearchChange = { text: String -> model.setSearchQuery(text) },
                                onItemAddToCart = { item: MenuItem -> model.addToCart(item) },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth(),
                                currentLanguage = uiState.value.currentLanguage,
                                itemImages = uiState.value.itemImages,
                                itemDiscounts = uiState.value.activeItemDiscounts
                            )
                        }
                        // This is a sibling of the Column inside the Box, so it covers the menu
                        // instead of pushing it aside. An offset lambda returning the full height
                        // (it) starts the cart one full panel height below its place and slides it
                        // up to zero, and the exit reverses that.
                        AnimatedVisibility(
                            visible = showCart.value,
                            modifier = Modifier.fillMaxSize(),
                            enter = slideInVertically(initialOffsetY = { it }),
                            exit = slideOutVertically(targetOffsetY = { it })
                        ) {
                            // The overlay gets the same state holders this class was given, so any
                            // flag it changes, such as showCart, drives this body on the next
                            // recomposition.
                            MobileOrderOverlay(
                                model = model,
                                uiState = uiState,
                                isCustomerDialogOpen = isCustomerDialogOpen,
                                showCart = showCart,
                                showTableSelection = showTableSelection,
                                showTransferDialog = showTransferDialog
                            )
                        }
                    }
                }
            }

            // Watermark logo shown over every tab
            LogoWatermark(logoPath = uiState.value.logoImagePath)

            // It is composed in every branch, including printer settings, and last, so it draws
            // above everything else and is pinned to the top centre of the padded area.
            TableRequestsOverlay(
                viewModel = model,
                requests = uiState.value.tableRequests,
                currencySymbol = uiState.value.currencySymbol,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}
