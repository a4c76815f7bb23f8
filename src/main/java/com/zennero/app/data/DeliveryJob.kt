package com.zennero.app.data

/** A delivery job assigned to a delivery man. */
data class DeliveryJob(
    val id: String,
    val manId: String,
    val customerName: String,
    val customerPhone: String,
    val location: String,
    val amount: Double,
    val createdAt: Long,
    val delivered: Boolean = false,
    val deliveredAt: Long = 0L,
    val paid: Boolean = false,
    val orderRef: String = "",
    val note: String = ""
) {
    /** Added by hand (ids "o_<orderRef>_<manId>" / "m_<ms>"), not from a table request. */
    val isManual: Boolean get() = id.startsWith("o_") || id.startsWith("m_")
}
