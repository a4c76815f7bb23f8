/*
 * Binds each settings category to a display label and a Material icon, so a single enum entry
 * carries everything needed to draw its tab. The entries are fixed at compile time, and their
 * declaration order sets both ordinal and values() order, so reordering them reorders the tabs
 * wherever the enum is iterated.
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Store
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Settings Page Tabs/Categories definitions.
 */
enum class SettingsCategoryTab(val label: String, val icon: ImageVector) {
    RESTAURANT("Restaurant Profile", Icons.Default.Store),
    TABLES("Table Management", Icons.Default.Restaurant),
    PRINTERS("Multi-Printer Setup", Icons.Default.Print),
    CASH_DRAWER("Cash Drawer", Icons.Default.Money),
    PURCHASE_ORDER("Stock Purchase Order", Icons.Default.ShoppingCart),
    STORE_EXPENSES("Store Expenses", Icons.Default.Inventory2),
    /**
     * TAX and INVOICE_DESIGN share the auto-mirrored ReceiptLong icon, which flips in
     * right-to-left layouts, so the icon alone cannot tell these tabs apart.
     */
    TAX("Tax & Pricing Setup", Icons.AutoMirrored.Filled.ReceiptLong),
    INVOICE_DESIGN("Invoice Design", Icons.AutoMirrored.Filled.ReceiptLong),
    /**
     * Reuses the Store icon from RESTAURANT.
     */
    BRANCHES("Branches", Icons.Default.Store),
    USERS("User Management", Icons.Default.Person),
    DRIVERS("Driver Management", Icons.Default.LocalShipping),
    SECURITY("Security & System", Icons.Default.Security),
    CAMERAS("IP Cameras", Icons.Default.PhotoCamera),
    SUBSCRIPTION("Subscription & Plans", Icons.Default.CardMembership),
    /**
     * Declared last of fifteen entries, so its ordinal is 14.
     */
    DELETE_DATA("Delete Data", Icons.Default.DeleteOutline)
}
