package com.zennero.app.data

/**
 * editQuickNotes and the Perm-model flags after it have defaults, so callers that omit them grant
 * them.
 */
data class StaffPerms(
    val quickPay: Boolean,
    val cashNoBill: Boolean,
    val openDrawer: Boolean,
    val discount: Boolean,
    val splitBill: Boolean,
    val holdOrder: Boolean,
    val seeSales: Boolean,
    val editQuickNotes: Boolean = true,
    val editOrders: Boolean = true,
    val returnItems: Boolean = true,
    val changePrice: Boolean = true,
    val moveTable: Boolean = true,
    val receiveCash: Boolean = true
)
