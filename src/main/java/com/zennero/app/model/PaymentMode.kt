package com.zennero.app.model

/**
 * Model representing payment modes available in the POS system.
 */
enum class PaymentMode(val label: String) {
    /**
     * valueOf matches constant names such as UPI, never the label text.
     */
    CASH("Cash"),
    CARD("Credit/Debit Card"),
    UPI("NFC / Contactless"),
    ONLINE("Online"),
    DUE("Due (Credit)"),
    /** Part cash, part card; OrderRecord.mixedCardAmount holds the card part. */
    MIXED("Cash + Card")
}
