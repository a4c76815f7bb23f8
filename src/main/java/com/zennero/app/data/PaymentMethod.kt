package com.zennero.app.data

/** Manual payment method. type = "mobile" marks a mobile payment method. */
data class PaymentMethod(
    val id: String,
    val type: String,
    val name: String,
    val holder: String,
    val number: String,
    val iban: String,
    val branch: String,
    val wallet: String,
    val note: String,
    val order: Int
) {
    /**
     * Exact, case-sensitive match, so "Mobile" does not count as mobile.
     */
    val isMobile: Boolean get() = type == "mobile"
}
