package com.zennero.app.data

/**
 * branchId and terminalNo default to "", matching what decode gives when the keys are missing.
 */
data class StaffMember(
    val id: String,
    val name: String,
    val phone: String,
    val role: StaffRole,
    val pin: String,
    val branchId: String = "",
    val terminalNo: String = ""
)
