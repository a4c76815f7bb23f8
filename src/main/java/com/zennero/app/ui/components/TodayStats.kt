/*
 * Holds the day's sales total, order count and open-order count.
 */
package com.zennero.app.ui.components

internal class TodayStats(val sales: Double, val orders: Int, val openOrders: Int)
