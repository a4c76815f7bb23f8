package com.zennero.app.model

/** A snapshot of an order for a table: its items, time and totals. */
data class HeldOrder(
    val id: String,
    val tableNumber: Int,
    val tableName: String,
    val items: List<OrderItem>,
    val timestamp: String,
    val subtotal: Double,
    val grandTotal: Double
)
