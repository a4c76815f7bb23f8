package com.zennero.app.data

/**
 * Per-staff account metrics for a branch.
 */
data class StaffAccount(
    val staff: String,
    val branchId: String,
    val branchName: String,
    val ordersTaken: Int,
    val ordersValue: Double,
    val paymentsCount: Int,
    /** total received by this staff. */
    val received: Double,
    val cash: Double,
    val card: Double,
    val online: Double,
    /** total handed over in the period. */
    val handedInPeriod: Double,
    /** cash still to be handed over. */
    val cashToHandOver: Double,
    /** the last handover record; null if none happened. */
    val lastHandover: CashHandover?,
    val isStaff: Boolean = true
)
