/*
 * Models an online order for pickup or delivery and derives its courier state from two timestamps.
 * It also splits the free-text location into a link and a typed address, and renders the order as
 * plain text.
 */
package com.zennero.app.data

import java.util.Locale

data class OnlineOrder(
    val id: String,
    val createdAt: Long,
    val kind: String,
    val type: String,             // "P" pickup, anything else delivery
    val name: String,
    val phone: String,
    val location: String,         // may contain a maps link and a typed address
    val note: String,
    val items: List<OnlineOrderItem>,
    val total: Double,
    val courierId: String = "",
    val courierName: String = "",
    val outAt: Long = 0L,              // 0 = not handed to a courier
    val deliveredAt: Long = 0L         // 0 = not delivered
) {
    /**
     * True only while handed out but not yet delivered; once deliveredAt is set this turns false
     * even though outAt stays set.
     */
    val isWithCourier: Boolean get() = outAt > 0L && deliveredAt == 0L
    val isDelivered: Boolean get() = deliveredAt > 0L
    /** The maps link the customer shared, or "" if none / it wasn't a URL. */
    val mapLink: String
        get() = Regex("https?://\\S+").find(location)?.value.orEmpty()
    /** The customer's typed address with the maps link stripped out — empty if maps only. */
    val address: String get() = location.replace(mapLink, "").trim()
    val isDelivery: Boolean get() = type != "P"

    /** Plain-text summary of the order. */
    fun text(currency: String): String = buildString {
        append(if (isDelivery) "DELIVERY ORDER" else "PICKUP ORDER").append('\n')

        if (name.isNotBlank()) append("Customer: ").append(name).append('\n')
        if (phone.isNotBlank()) append("Phone: ").append(phone).append('\n')
        // Link and address both come from the same location text, so each line is printed only
        // when its part is present.
        if(mapLink.isNotBlank()) append("Location: ").append(mapLink).append('\n')
        if(address.isNotBlank()) append("Address: ").append(address).append('\n')
        append("Items:\n")
        items.forEach { append("  ").append(it.quantity).append(" x ").append(it.name).append('\n') }
        // English locale keeps a dot as the decimal separator, and the total always shows three
        // decimals, so 2.5 prints as 2.500.
        append("Total: ").append(currency).append(" ").append(String.format(Locale.ENGLISH, "%.3f", total))
        if (note.isNotBlank()) append("\nNote: ").append(note)
    }
}
