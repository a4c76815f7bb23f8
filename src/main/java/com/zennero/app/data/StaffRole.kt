/*
 * Defines the four staff roles, each with a display label and description, and maps each role to
 * the navigation tabs it can see.
 */
package com.zennero.app.data

import com.zennero.app.model.NavTab

enum class StaffRole(val label: String, val description: String) {
    MANAGER("Manager", "Full access: orders, reports, inventory and settings"),
    CASHIER("Cashier", "Orders and billing, plus sales reports"),
    WAITER("Waiter", "Takes orders and views the order list only"),
    KITCHEN("Kitchen", "Sees the kitchen orders and marks them ready");

    /** Tabs this role can see. */
    val tabs: List<NavTab>
        get() = when (this) {
            // Managers get every NavTab, including any added later.
            MANAGER -> NavTab.entries
            CASHIER -> listOf(NavTab.DASHBOARD, NavTab.ORDERS, NavTab.REPORTS)
            WAITER -> listOf(NavTab.DASHBOARD, NavTab.ORDERS)
            KITCHEN -> listOf(NavTab.ORDERS)
        }
}
