package com.zennero.app.data

/** A branch identity with its login pair (loginId/password) and PIN. */
data class Branch(
    val id: String,
    val name: String,
    val loginId: String,
    val password: String,
    val pin: String,
    /** Logo PNG as hex (see BranchLogos); blank when none. */
    val logoHex: String = "",
    /** The branch's own invoice design; blank follows the store's. */
    val invoiceDesignId: String = "",
    val nameAr: String = "",
    val phone: String = "",
    val address: String = ""
)
