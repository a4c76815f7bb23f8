package com.zennero.app.model

/**
 * dotsWidth returns 576 for every config; paperWidth and printMode are not read by it.
 */
data class PrinterConfig(
    val id: String,
    val name: String,
    val connectionType: String,
    val address: String,
    val assignedStation: String,
    val assignedCategories: List<String> = emptyList(),
    val isMainCashPrinter: Boolean = false,
    val isOnline: Boolean = true,
    val paperWidth: String = "58mm",
    val printMode: String = "Graphics",
    /** Waiter names this printer serves; empty = every waiter. */
    val phones: List<String> = emptyList(),
    val pictureStyle: String = "Bands"
) {
    /** Printable width in dots. */
    val dotsWidth: Int
        get() = 576
}
