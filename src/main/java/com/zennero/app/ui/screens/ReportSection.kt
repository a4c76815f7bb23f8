/*
 * Report sections in a fixed order, each carrying its display label.
 */
package com.zennero.app.ui.screens

enum class ReportSection(val label: String) {
    OVERVIEW("Overview"),
    BRANCHES("Branches"),
    STAFF("Staff"),
    CANCELLED("Cancelled"),
    ONLINE("Online Orders"),
    HISTORY("Orders history")
}
