package com.zennero.app.data

/** Cash taken out of a branch drawer at a given time (from the cash-withdrawal log). */
data class DrawerTake(
    val branchId: String,
    val at: Long,
    val amount: Double
)
