package com.zennero.app.data

/**
 * Only editQuickNotes has a default, so callers that omit it grant it.
 */
data class StaffPerms(
    val quickPay: Boolean,
    val cashNoBill: Boolean,
    val openDrawer: Boolean,
    val discount: Boolean,
    val splitBill: Boolean,
    val holdOrder: Boolean,
    val seeSales: Boolean,
    val editQuickNotes: Boolean = true
)
