/*
 * Checks SalesReportCalculator.build over a half-open time window, and BranchReports' per-branch
 * and per-staff rollups. The OrderRecord values come from order(). The tests fix which orders
 * count as paid sales, and how payment modes fall into cash, card, online and due groups. They
 * also fix how totals are parsed from text with a currency prefix and thousands separators. Fully
 * returned or cancelled bills are neither sales nor pending, while partly returned ones still
 * count.
 */
package com.zennero.app.data

import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import org.junit.Assert.assertEquals
import org.junit.Test

class SalesReportCalculatorTest {
    /**
     * Fields the reports are not checked on are left empty; a createdAt of 0 marks an undated
     * order.
     */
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
        // Window [100, 200): order 6 at 200 falls out, order 7 at 0 is counted as undated, and
        // unpaid order 5 goes to pending.
        val r = SalesReportCalculator.build(orders, 100, 200)
        // Paid orders in the window come out by time: 1 at 100, 4 at 120, 2 at 150, 3 at 199.
        assertEquals(listOf("1", "4", "2", "3"), r.paidOrders.map { it.id })
        assertEquals(10.5, r.cashSales, 1e-9)
        assertEquals(7.0, r.cardSales, 1e-9)
        // Order 4's delivery mode counts as online and Cash Due as due, so cash holds only order
        // 1's 10.5.
        assertEquals(2.0, r.onlineSales, 1e-9)
        assertEquals(3.0, r.dueSales, 1e-9)
        // Gross is 10.5 + 7.0 + 2.0 + 3.0 over the four paid orders.
        assertEquals(22.5, r.grossSales, 1e-9)
        // Tax comes only from order 1's taxAmount.
        assertEquals(0.5, r.taxCollected, 1e-9)
        assertEquals(1, r.pendingCount)
        assertEquals(9.0, r.pendingAmount, 1e-9)
        assertEquals(1, r.undatedOrders)
        // Tea is 2 in order 1 plus 2 in order 2, giving 4; cake appears once.
        assertEquals(listOf("Tea" to 4, "Cake" to 1), r.itemSales.map { it.name to it.quantity })
        // Gross 22.5 over four paid orders gives 5.625.
        assertEquals(22.5 / 4, r.averageTicket, 1e-9)
    }

    @Test
    fun amountParsingAndGroupOfAnOrder() {
        // Dropping the prefix and the comma gives 1234.5; a mode containing card is grouped as
        // CARD.
        val o = order("1", "Rs 1,234.50", "UPI card", true, 1)
        assertEquals(1234.5, SalesReportCalculator.amountOf(o), 1e-9)
        // amountIn gives the full amount for the order's own group and 0 for any other.
        assertEquals(1234.5, SalesReportCalculator.amountIn(o, SalesReportCalculator.PaymentGroup.CARD), 1e-9)
        assertEquals(0.0, SalesReportCalculator.amountIn(o, SalesReportCalculator.PaymentGroup.CASH), 1e-9)
    }

    @Test
    fun aDayTakesTheOrderAtItsStartAndLeavesTheOneAtItsEnd() {
        val start = 1_700_000_000_000L
        // One day later, in milliseconds.
        val end = start + 86_400_000L
        val orders = listOf(
            order("before", "OMR 1.000", "Cash", true, start - 1),
            order("first", "OMR 2.000", "Cash", true, start),
            order("last", "OMR 3.000", "Card", true, end - 1),
            order("open", "OMR 5.000", "Pending", false, end - 1),
            order("next", "OMR 4.000", "Cash", true, end),
        )
        val day = SalesReportCalculator.build(orders, start, end)
        // The orders at start - 1 and at end are outside; the unpaid one is pending, not a sale.
        assertEquals(listOf("first", "last"), day.paidOrders.map { it.id })
        // 2.0 + 3.0 from the two paid orders inside the day.
        assertEquals(5.0, day.grossSales, 1e-9)
        assertEquals(1, day.pendingCount)
        // Adjacent days pick up the edge orders, so no order is counted in two days.
        assertEquals(listOf("next"), SalesReportCalculator.build(orders, end, end + 86_400_000L).paidOrders.map { it.id })
        assertEquals(listOf("before"), SalesReportCalculator.build(orders, start - 86_400_000L, start).paidOrders.map { it.id })
    }

    @Test
    fun cancelledBillsAreNeitherSalesNorPending() {
        val orders = listOf(
            order("returned", "OMR 0.000", "Cash", true, 10).copy(statusText = "Returned / Cancelled", servedBy = "Ali"),
            order("voided", "OMR 0.000", "Pending", false, 11).copy(statusText = "Cancelled", servedBy = "Ali"),
            order("partly", "OMR 2.000", "Card", true, 12).copy(statusText = "Partly Returned", servedBy = "Ali"),
        )
        // The fully returned and cancelled bills drop out; the partly returned one still counts
        // with its 2.0.
        val r = SalesReportCalculator.build(orders, 0, 100)
        assertEquals(listOf("partly"), r.paidOrders.map { it.id })
        assertEquals(0, r.pendingCount)
        // Average over the single counted order.
        assertEquals(2.0, r.averageTicket, 1e-9)
        // Orders without a branch id are rolled up under the name passed in, here Main.
        val branch = BranchReports.byBranch(orders, "Main").single()
        assertEquals(1 to 0, branch.paidOrders to branch.pendingOrders)
        // The staff row holds branch name, server, order count and amount; cancelled bills add
        // nothing.
        assertEquals(listOf(StaffSales("Main", "Ali", 1, 2.0)), BranchReports.byStaff(orders, "Main"))
    }

    @Test
    fun branchRollupNamesEachBranchAndSplitsItsPayments() {
        val orders = listOf(
            order("1", "OMR 4.000", "Cash", true, 1),
            order("2", "OMR 1.000", "Card", true, 2),
            order("3", "OMR 9.000", "Pending", false, 3),
            order("4", "OMR 6.000", "Online", true, 4).copy(branchId = "b_ruwi", branchName = ""),
            order("5", "OMR 2.500", "Cash", true, 5).copy(branchId = "b_ruwi", branchName = "Ruwi"),
        )
        // Fields run id, name, paid, pending, total, cash, card, online. b_ruwi takes its name
        // from order 5 although order 4's is blank, and its total is 6.0 + 2.5. Unbranched orders
        // get an empty id.
        val rows = BranchReports.byBranch(orders, "Main")
        assertEquals(listOf(
            BranchSales("b_ruwi", "Ruwi", 2, 0, 8.5, 2.5, 0.0, 6.0),
            BranchSales("", "Main", 2, 1, 5.0, 4.0, 1.0, 0.0),
        ), rows)
    }

    @Test
    fun staffRollupIsPerBranchAndServerOverPaidOrders() {
        val orders = listOf(
            order("1", "OMR 4.000", "Cash", true, 1).copy(servedBy = "Ali"),
            order("2", "OMR 3.000", "Card", true, 2).copy(servedBy = "Ali", branchId = "b_ruwi", branchName = "Ruwi"),
            order("3", "OMR 2.000", "Cash", true, 3).copy(servedBy = "Ali"),
            order("4", "OMR 7.000", "Cash", false, 4).copy(servedBy = "Mona"),
            order("5", "OMR 1.000", "Cash", true, 5),
        )
        // Unpaid order 4 is left out, and an order with no server falls under a dash. The same
        // server is split by branch: Main gets 4.0 + 2.0 over two orders.
        assertEquals(listOf(
            StaffSales("Main", "Ali", 2, 6.0),
            StaffSales("Ruwi", "Ali", 1, 3.0),
            StaffSales("Main", "—", 1, 1.0),
        ), BranchReports.byStaff(orders, "Main"))
    }
}
