/*
 * Bundles one online customer's name, phone, address and orders as a single private value.
 */
package com.zennero.app.ui.components

import com.zennero.app.data.OnlineOrder

internal data class OnlineCustomerRow(
    val name: String,
    val phone: String,
    val address: String,
    val orders: List<OnlineOrder>
)
