/*
 * Maps four report periods to the label text stored with each.
 */
package com.zennero.app.ui.screens

enum class ReportFilterPeriod(val label: String) {
    DAY("Day"),
    MONTH("Month"),
    YEAR("Year"),
    CUSTOM("Custom Range")
}
