/*
 * Gives each of three order filter tabs a fixed display label.
 */
package com.zennero.app.ui.screens

enum class OrderFilterTab(val label: String) {
    ALL("All Orders"),
    PENDING("Pending / Active KOT"),
    PAID("Paid & Completed")
}
