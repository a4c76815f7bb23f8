package com.zennero.app.data

import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord

/**
 * Aggregation used by the sales report.
 */
object SalesReportCalculator {

    enum class PaymentGroup { CASH, CARD, ONLINE, DUE }

    /** Numeric amount of an order, parsed from its formatted string; 0.0 when unparseable. */
    fun amountOf(order: OrderRecord): Double {
        val raw = order.totalAmount
        // Keeps only digits and dots, so "Rs 1,234.50" becomes 1234.5. A minus sign is dropped,
        // and a string with more than one dot (such as "Rs. 12.00") does not parse and gives 0.0.
        val digits = raw.filter { it.isDigit() || it == '.' }
        return digits.toDoubleOrNull() ?: 0.0
    }

    /** Collapse a stored payment mode to one of the payment groups. */
    fun paymentGroup(mode: String): PaymentGroup {
        val m = mode.lowercase()
        // "due" is checked first, so "cash due" counts as DUE. An unmatched or empty mode falls to
        // ONLINE.
        return when {
            "due" in m -> PaymentGroup.DUE
            "cash" in m -> PaymentGroup.CASH
            "card" in m || "nfc" in m || "contactless" in m -> PaymentGroup.CARD
            else -> PaymentGroup.ONLINE
        }
    }

    /** The part of an order's amount paid in [group]: the whole amount when its mode falls in that group, else 0.0. */
    fun amountIn(order: OrderRecord, group: PaymentGroup): Double =
        if (paymentGroup(order.paymentMode) == group) amountOf(order) else 0.0

    /**
     * Aggregate [orders] created in the half-open window [fromMillis, toMillisExclusive).
     * Payment totals and item sales are derived from paid orders. A cancelled bill (voided or
     * fully returned) is no sale and not pending either.
     */
    fun build(
        orders: List<OrderRecord>,
        fromMillis: Long,
        toMillisExclusive: Long
    ): SalesReport {
        val inWindow = orders.filter { it.createdAt in fromMillis until toMillisExclusive && !it.isCancelled }
        // Sorting keeps paidOrders in creation order. Unpaid orders are only counted, so they stay
        // unsorted.
        val paid = inWindow.filter { it.isPaid }.sortedBy { it.createdAt }
        val unpaid = inWindow.filterNot { it.isPaid }

        var cash = 0.0
        var card = 0.0
        var online = 0.0
        var due = 0.0
        paid.forEach { order ->
            val amount = amountOf(order)
            when (paymentGroup(order.paymentMode)) {
                PaymentGroup.CASH -> cash += amount
                PaymentGroup.CARD -> card += amount
                PaymentGroup.ONLINE -> online += amount
                PaymentGroup.DUE -> due += amount
            }
        }

        // Lines are grouped by exact name, so names that differ only in case count as separate
        // items.
        val items = paid.flatMap { it.itemsList }
            .groupBy { it.name }
            .map { (name, lines) ->
                // Quantity and money for an item sum every line with that name.
                ItemSale(
                    name = name,
                    quantity = lines.sumOf { it.quantity },
                    amount = lines.sumOf { it.totalPrice }
                )
            }
            .sortedWith(compareByDescending<ItemSale> { it.quantity }.thenByDescending { it.amount })

        val unpaidCount = unpaid.size
        val unpaidAmount = unpaid.sumOf { amountOf(it) }

        // Includes paid orders whose mode falls into DUE.
        val total = cash + card + online + due
        // Reported only; never added to the final total.
        val vat = paid.sumOf { it.taxAmount }

        // Counted over all orders, not only those in the window.
        val excludedMissing = orders.count { it.createdAt <= 0L }

        return SalesReport(
            fromMillis = fromMillis,
            toMillisExclusive = toMillisExclusive,
            paidOrders = paid,
            pendingCount = unpaidCount,
            pendingAmount = unpaidAmount,
            grossSales = total,
            taxCollected = vat,
            cashSales = cash,
            cardSales = card,
            onlineSales = online,
            dueSales = due,
            itemSales = items,
            undatedOrders = excludedMissing
        )
    }
}
