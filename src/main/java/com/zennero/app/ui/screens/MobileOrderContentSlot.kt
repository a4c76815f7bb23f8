/*
 * Renders the bottom area of the phone order screen: a full-width cart button on the dashboard,
 * and the tab bar. Both parts are hidden while either the showCart or showPrinters flag is true.
 * The cart button sets showCart, and tab taps go to viewModel.switchTab. The flags and
 * uiState.value are read inside invoke, so a change to any of them recomposes this slot.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zennero.app.model.NavTab
import com.zennero.app.ui.components.BottomNavBar
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Holds state handles rather than their values, so each invoke sees the current flags. showCart is
 * written here, while showPrinters is only read.
 */
private class MobileOrderContentSlot(
    private val tab: NavTab,
    private val phoneTabs: List<NavTab>,
    private val viewModel: PosViewModel,
    private val showCart: MutableState<Boolean>,
    private val showPrinters: MutableState<Boolean>,
    private val uiState: State<PosUiState>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Floating cart button on the dashboard while cart and printers are hidden and the cart has items
            if (tab == NavTab.DASHBOARD && !showCart.value && !showPrinters.value && uiState.value.activeCart.isNotEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) {
                    // The click only sets showCart. On the next recomposition both this button and
                    // the nav bar disappear, because both conditions require showCart to be false.
                    Button(onClick = { showCart.value = true }, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)) { MobileOrderButtonContent(uiState) }
                }
            }
            // Show bottom nav bar when cart and printers are hidden and there are multiple tabs.
            if (!showCart.value && !showPrinters.value && phoneTabs.size > 1) {
                // ordersCount is the size of myOpenOrders, so three open orders show 3. With one
                // tab or none in phoneTabs, the bar is not shown.
                BottomNavBar(
                    currentTab = tab,
                    onTabSelected = { selectedTab -> viewModel.switchTab(selectedTab) },
                    ordersCount = uiState.value.myOpenOrders.size,
                    currentLanguage = uiState.value.currentLanguage,
                    allowedTabs = phoneTabs
                )
            }
        }
    }
}
