/*
 * A saved order line whose total is derived from quantity and unit price.
 */
package com.zennero.app.model

data class OrderItemRecord(val name: String, val quantity: Int, val unitPrice: Double, val notes: String = "") {
    /**
     * Computed on each read, e.g. quantity 3 at 2.5 gives 7.5.
     */
    val totalPrice: Double get() = quantity * unitPrice
}
