package com.zennero.app.data

/**
 * Delivery-man roster entry: a rider with a name, phone and per-delivery charge (fee).
 */
data class DeliveryMan(val id: String, val name: String, val phone: String, val fee: Double = 0.0)
