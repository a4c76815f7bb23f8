package com.zennero.app.model

/**
 * Amount and timestamp are stored as given; nothing here validates or parses them.
 */
data class CashWithdrawalRecord(
    val id: String,
    val amount: Double,
    val reason: String,
    val withdrawnBy: String,
    val timestamp: String,
    /** A cash-in (money put into the drawer) rather than a withdrawal. */
    val isCashIn: Boolean = false
)
