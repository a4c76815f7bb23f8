package com.zennero.app.model

/** QR table-card pure drawing model. */
data class QrCardInfo(
    val restaurantName: String,
    val restaurantNameAr: String,
    val branchName: String,
    val tableLabel: String,
    val qr: Array<BooleanArray>
)
