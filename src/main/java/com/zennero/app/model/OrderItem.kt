package com.zennero.app.model

/**
 * Model representing a single menu item in an order.
 */
data class OrderItem(
    val menuItem: MenuItem,
    val quantity: Int = 1,
    val notes: String = "",
    /** Identity of the cart line, so split lines of the same item stay apart. */
    val uid: Long = nextUid()
) {
    /**
     * Derived from menuItem.price on every read and kept out of equals, e.g. 2 × 4.5 = 9.0.
     */
    val totalPrice: Double
        get() = menuItem.price * quantity

    companion object {
        private val uidSeq = java.util.concurrent.atomic.AtomicLong()

        fun nextUid(): Long = uidSeq.incrementAndGet()
    }
}
