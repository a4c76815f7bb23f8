package com.zennero.app.data

import com.zennero.app.model.OrderRecord

/**
 * Sales totals over a time range, built from paid orders. Pending orders are only
 * counted separately ([pendingCount], [pendingAmount]).
 */
data class SalesReport(
    val fromMillis: Long,
    val toMillisExclusive: Long,
    val paidOrders: List<OrderRecord>,
    val pendingCount: Int,
    val pendingAmount: Double,
    val grossSales: Double,
    val taxCollected: Double,
    val cashSales: Double,
    val cardSales: Double,
    val onlineSales: Double,
    val dueSales: Double,
    val itemSales: List<ItemSale>,
    /** Number of paid orders in the report that carry no date. */
    val undatedOrders: Int,
) {
    /**
     * Counts paid orders only; pending orders are never included.
     */
    val orderCount: Int get() = paidOrders.size
    /**
     * With no orders this returns 0.0 instead of dividing by zero; 150.0 over 3 orders gives 50.0.
     */
    val averageTicket: Double get() = if (orderCount == 0) 0.0 else grossSales / orderCount

    /** Sales with tax stripped out. */
    val netSales: Double get() = grossSales - taxCollected

    /** Share of [grossSales] as a percentage; 0 when nothing was sold (avoids NaN). */
    fun share(amount: Double): Double =
        if (grossSales <= 0.0) 0.0 else amount * 100.0 / grossSales
}
