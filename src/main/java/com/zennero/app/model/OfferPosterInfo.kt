package com.zennero.app.model

/**
 * All the content + colors of the poster, rendered by [OfferPosterLayout] on whatever
 * ColorCanvas the caller provides.
 */
data class OfferPosterInfo(
    val shopName: String,
    val shopNameAr: String,
    val branchName: String,
    val phone: String,
    val address: String,
    val logoPath: String,     // optional
    val photoPath: String,    // optional
    val title: String,
    val titleAr: String,
    val items: List<String>,
    val oldPrice: String,     // may be blank
    val price: String,
    val badge: String,        // may be blank
    val validUntil: String,   // may be blank
    val main: Long,
    val deep: Long,
    val accent: Long,
    val qr: Array<BooleanArray>,   // QR module grid
)
