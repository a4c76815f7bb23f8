/*
 * Lists the inventory screen's three sub-tabs, each pairing a visible label with a Material icon.
 */
package com.zennero.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order of values().
 */
enum class InventorySubTab(val label: String, val icon: ImageVector) {
    ITEMS("Food Items List", Icons.Default.Fastfood),
    CATEGORIES("Categories Setup", Icons.Default.Category),
    BULK_IMPORT("Bulk Upload / Download", Icons.Default.UploadFile)
}
