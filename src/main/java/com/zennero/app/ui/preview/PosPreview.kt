/*
 * Builds a design-time preview of a three-column POS screen inside the app theme: a left order
 * panel given empty lists and no-op callbacks, a middle column holding only a switchable tab row,
 * and an order panel on the right. Nothing here uses real data, and the only live state is the
 * selected tab index.
 */
package com.zennero.app.ui.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.zennero.app.ui.theme.RPOSTheme

@OptIn(ExperimentalMaterial3Api::class)
@Preview(showBackground = true)
@Composable
fun PosDesktopLayoutPreview() {
    RPOSTheme {
        // Unweighted children are measured first, and the leftover width is split 1 : 1.9, so the
        // left panel gets about 34% (1/2.9) and the middle column about 66%.
        Row(modifier = Modifier.fillMaxSize()) {

            PosLeftPanelPreview(
                orderType = "Dine-in",
                onOrderTypeChange = {},
                selectedColumn = "Paid",
                onColumnSelected = {},
                paidOrders = emptyList(),
                unpaidOrders = emptyList(),
                paidKitchenOrders = emptyList(),
                paidAllOrders = emptyList(),
                selectedHighlightOrderId = null,
                onOrderClick = {},
                modifier = Modifier.weight(1f)
            )

            Column(modifier = Modifier.weight(1.9f)) {
                val tabs = listOf("Categories", "Products", "Kiosk Products")
                // remember keeps the index across recompositions; it starts at 0, so Categories is
                // selected first, and clicking a tab stores that tab's index.
                var selectedTabIndex by remember { mutableIntStateOf(0) }

                PrimaryScrollableTabRow(selectedTabIndex = selectedTabIndex) {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTabIndex == index,
                            onClick = { selectedTabIndex = index },
                            text = { Text(title) }
                        )
                    }
                }
            }

            PosOrderPanelPreview()
        }
    }
}
