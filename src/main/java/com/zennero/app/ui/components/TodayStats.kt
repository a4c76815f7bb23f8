package com.zennero.app.ui.components

/**
 * Holds values only; nothing checks openOrders against orders.
 */
private class TodayStats(val sales: Double, val orders: Int, val openOrders: Int)
