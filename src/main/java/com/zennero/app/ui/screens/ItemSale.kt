/*
 * Per-item sales total holding the item name, quantity sold and revenue.
 */
package com.zennero.app.ui.screens

internal data class ItemSale(val name: String, val qty: Int, val revenue: Double)
