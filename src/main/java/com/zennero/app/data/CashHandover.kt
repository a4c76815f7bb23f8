package com.zennero.app.data

/** Cash-handover / shift close record. */
data class CashHandover(
    val id: String,
    val staff: String,
    val branchId: String,
    val branchName: String,
    val amount: Double,
    val at: Long,
    val by: String,              // recording user
    val note: String = "",
    val drawerLeft: Double = -1.0 // drawer that was left in till (-1 = not entered)
)
