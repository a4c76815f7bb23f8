/*
 * Stores a parked bill's snapshot, and recomputes its total from the stored items each time it is
 * read.
 */
package com.zennero.app.model

/** A bill "parked" during service: a snapshot of its items, discounts and
 *  car-delivery details, with the time it was parked. */
data class ParkedBill(
    val id: String,
    val items: List<OrderItem>,
    val editingOrderId: String?,
    val isCarDelivery: Boolean,
    val carNumber: String,
    val carMobile: String,
    val discountAmount: Double,
    val discountPercentage: Double,
    val customerId: String?,
    val parkedAt: Long,
) {
    /**
     * Sums each item's totalPrice on every access, so discountAmount and discountPercentage are
     * not applied, and an empty item list gives 0.0.
     */
    val total: Double get() = items.sumOf { it.totalPrice }
}
