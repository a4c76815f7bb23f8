package com.zennero.app.data

import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import org.junit.Assert.assertEquals
import org.junit.Test

class SalesReportCalculatorTest {
    private fun order(id: String, total: String, mode: String, paid: Boolean, at: Long,
                      items: List<OrderItemRecord> = emptyList(), tax: Double = 0.0) =
        OrderRecord(id = id, source = "POS", itemsSummary = "", itemsList = items, totalAmount = total,
            paymentMode = mode, isPaid = paid, statusText = "", timeAgo = "", createdAt = at, taxAmount = tax)

    @Test
    fun totalsByPaymentGroupInsideTheWindow() {
        val tea = OrderItemRecord(name = "Tea", quantity = 2, unitPrice = 1.5)
        val cake = OrderItemRecord(name = "Cake", quantity = 1, unitPrice = 4.0)
        val orders = listOf(
            order("1", "OMR 10.500", "Cash", true, 100, listOf(tea, cake), tax = 0.5),
            order("2", "OMR 7.000", "Card", true, 150, listOf(tea)),
            order("3", "OMR 3.000", "Cash Due", true, 199),
            order("4", "OMR 2.000", "Talabat", true, 120),
            order("5", "OMR 9.000", "Cash", false, 130),
            order("6", "OMR 50.000", "Cash", true, 200),   // window end is exclusive
            order("7", "OMR 1.000", "Cash", true, 0),      // undated
        )
        val r = SalesReportCalculator.build(orders, 100, 200)
        assertEquals(listOf("1", "4", "2", "3"), r.paidOrders.map { it.id })
        assertEquals(10.5, r.cashSales, 1e-9)
        assertEquals(7.0, r.cardSales, 1e-9)
        assertEquals(2.0, r.onlineSales, 1e-9)
        assertEquals(3.0, r.dueSales, 1e-9)
        assertEquals(22.5, r.grossSales, 1e-9)
        assertEquals(0.5, r.taxCollected, 1e-9)
        assertEquals(1, r.pendingCount)
        assertEquals(9.0, r.pendingAmount, 1e-9)
        assertEquals(1, r.undatedOrders)
        assertEquals(listOf("Tea" to 4, "Cake" to 1), r.itemSales.map { it.name to it.quantity })
        assertEquals(22.5 / 4, r.averageTicket, 1e-9)
    }

    @Test
    fun amountParsingAndGroupOfAnOrder() {
        val o = order("1", "Rs 1,234.50", "UPI card", true, 1)
        assertEquals(1234.5, SalesReportCalculator.amountOf(o), 1e-9)
        assertEquals(1234.5, SalesReportCalculator.amountIn(o, SalesReportCalculator.PaymentGroup.CARD), 1e-9)
        assertEquals(0.0, SalesReportCalculator.amountIn(o, SalesReportCalculator.PaymentGroup.CASH), 1e-9)
    }
}
