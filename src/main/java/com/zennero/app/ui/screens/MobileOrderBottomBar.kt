/*
 * Draws the bottom of the phone order screen as a column with an optional cart button above the
 * tab bar. Both pieces are built again from the shared states each time the composable runs, and
 * both hide while the cart or printer flag is set. Tapping the button raises the shared cart flag,
 * and tab taps go to the view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.model.NavTab
import com.zennero.app.ui.components.BottomNavBar
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

// Bottom section of the mobile order screen: cart button on the dashboard and the tab bar.
class MobileOrderBottomBar(
    private val tab: NavTab,
    private val phoneTabs: List<NavTab>,
    private val viewModel: PosViewModel,
    private val showCart: MutableState<Boolean>,
    private val showPrinters: MutableState<Boolean>,
    private val uiState: State<PosUiState>,
) {
    /**
     * As an operator, invoke lets callers draw an instance by calling it like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
            Column(
                Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The cart button also needs the dashboard tab and a non-empty active cart.
                if (tab == NavTab.DASHBOARD && !(showCart.value) && !(showPrinters.value) && uiState.value.activeCart.isNotEmpty()) {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.TopStart) {
                        // Setting the flag hides both this button and the tab bar, since both
                        // conditions check it.
                        Button(onClick = { showCart.value = true }, modifier = Modifier.fillMaxWidth().height(56.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)) { MobileOrderButtonContent(uiState) }
                    }
                }
                if (!(showCart.value) && !(showPrinters.value) && phoneTabs.size > 1) {
                    // Keyed on the view model, the same lambda is kept across recompositions, and
                    // a new one is made only when the view model changes.
                    val onTabSelected = remember(viewModel) { { selected: NavTab -> viewModel.switchTab(selected) } }
                    // The badge counts unpaid orders, so three orders with one paid show 2.
                    BottomNavBar(activeTab = tab, onTabSelect = onTabSelected, badgeCount = uiState.value.ordersList.count { !it.isPaid }, language = uiState.value.currentLanguage, tabs = phoneTabs)
                }
            }
    }
}
