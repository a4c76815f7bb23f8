package com.zennero.app.model

/**
 * Printer-agnostic info needed to draw a receipt.
 */
data class ReceiptInfo(
    val orderId: String,              // display ID; its tail is the fallback for [orderNo]
    val tableName: String,
    val items: List<OrderItem>,
    val subtotal: Double = 0.0,
    val taxAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val grandTotal: Double = 0.0,
    val taxPercentage: Double = 0.0,
    val restaurantName: String = "RPOS Store",
    // Company name in Arabic.
    val arabicName: String = "",
    val branchName: String = "",
    val phone: String = "",
    val taxId: String = "",
    val footerNote: String = "THANK YOU!",
    val logoPath: String? = null,     // path to the logo image (null = no logo)
    val carNumber: String = "",      // car plate
    val carMobile: String = "",      // customer mobile that went with [carNumber]
    // Printed Order # — blank ⇒ falls back to the tail of [orderId].
    val orderNo: String = "",
    // Print-language for the table label.
    val arabic: Boolean = false,
    // Layout preset.
    val design: InvoiceDesign = InvoiceDesigns.CLASSIC,
    // Customer picked for the bill; blank = none.
    val customerName: String = "",
    val customerPhone: String = "",
    // Staff member who took the order (cashier on the bill, waiter on the KOT).
    val servedBy: String = "",
    // Payment QR image printed at the bottom of the bill (null = none).
    val payQrPath: String? = null,
    // How the bill was paid, printed under the TOTAL, e.g. "Cash received" to "OMR 5.000".
    val paymentLines: List<Pair<String, String>> = emptyList(),
    // KOT lines marked against what was sent before; null = [items] print as they are.
    val lineAnnotations: List<Pair<OrderItem, KotMark>>? = null,
) {
    /** Order # printed on the slip. */
    val printedOrderNo: String
        get() = orderNo.ifBlank { orderId.substringAfterLast('-').removePrefix("#") }

    /** Table line as printed; a blank table prints as "Takeaway", localized via [ReceiptText] when [arabic]. */
    val printedTable: String
        get() = (if (tableName.isBlank()) "Takeaway" else tableName).let { if (arabic) ReceiptText.table(it) else it }
}
