package com.zennero.app.model

/**
 * dotsWidth follows paperWidth: 576 dots on 80 mm paper, 384 on narrower; printMode is not read by it.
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
        get() = if (paperWidth.contains("80")) 576 else 384
}
