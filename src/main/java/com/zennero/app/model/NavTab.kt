/*
 * Lists the primary navigation tabs, each with the label text shown for it.
 */
package com.zennero.app.model

/** Primary navigation destinations. */
enum class NavTab(val label: String) {
    DASHBOARD("Dashboard"),
    /**
     * A label need not match its constant's name.
     */
    ORDERS("Orders & KOT"),
    REPORTS("Reports"),
    INVENTORY("Inventory"),
    OFFERS("Offers"),
    SETTINGS("Settings"),
}
