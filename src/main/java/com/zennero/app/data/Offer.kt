package com.zennero.app.data

/**
 * A marketing offer / combo deal shown as a designed card. [items] holds one line
 * per row of the card.
 */
data class Offer(
    val id: String,
    val title: String,
    val titleAr: String = "",
    val items: String = "",
    val oldPrice: Double = 0.0,
    val price: Double = 0.0,
    val validUntil: String = "",
    val badge: String = "",
    val palette: Int = 0,
    val photoPath: String = "",
    /** The pitch line that goes with the offer. */
    val message: String = "",
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Blank lines and surrounding spaces are dropped, so " Burger\n\n Fries " gives ["Burger",
     * "Fries"].
     */
    val itemLines: List<String> get() = items.lines().map { it.trim() }.filter { it.isNotEmpty() }
}
