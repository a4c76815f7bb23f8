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
    val terminalNo: String = "",
    /** Perm keys this member may use; null = the role's defaults (StaffAccess.permsFor). */
    val perms: Set<String>? = null,
    /** Category ids a kitchen member cooks; null or empty = every category. */
    val kitchenCats: List<String>? = null
) {
    val isCustom: Boolean get() = perms != null
}
