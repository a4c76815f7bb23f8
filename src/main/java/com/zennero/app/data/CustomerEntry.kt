package com.zennero.app.data

/**
 * One entry in a customer's ledger: an amount owed or a payment received.
 */
data class CustomerEntry(
    val id: String,
    val kind: String,        // KIND_DUE (amount owed) or KIND_PAID (payment received)
    val amount: Double,
    val at: Long,
    val note: String = "",
    val orderId: String = "", // related order, if any
    val method: String = "",  // payment method
    val by: String = ""       // who recorded it
) {
    /**
     * Kind is stored as a plain string. Decode defaults a missing kind to "due", which matches
     * KIND_DUE.
     */
    companion object {
        const val KIND_DUE = "due"
        const val KIND_PAID = "paid"
    }
}
