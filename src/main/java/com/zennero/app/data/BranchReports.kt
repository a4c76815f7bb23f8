package com.zennero.app.data

import com.zennero.app.model.OrderRecord

/**
 * Slices an orders list by branch and by staff. Pure aggregation over the
 * orders' existing fields; every amount uses [SalesReportCalculator.amountOf].
 */
object BranchReports {

    /** Per-branch performance rollup, highest gross first; cancelled bills are left out. */
    fun byBranch(orders: List<OrderRecord>, mainName: String): List<BranchSales> =
        orders.filterNot { it.isCancelled }.groupBy { it.branchId }
            .map { (branchId, list) ->
                val paid = list.filter { it.isPaid }
                // Takes the first non-blank name stored on the branch's orders. If there is none,
                // it falls back to the branch id, and a blank id falls back to mainName.
                val name = list.firstOrNull { it.branchName.isNotBlank() }?.branchName
                    ?: branchId.ifBlank { mainName }
                // Only paid orders count toward the amounts. For example, 5 orders with 3 paid
                // gives paidOrders 3, pendingOrders 2, and a gross over those 3.
                BranchSales(
                    branchId = branchId,
                    branchName = name,
                    paidOrders = paid.size,
                    pendingOrders = list.size - paid.size,
                    gross = paid.sumOf { SalesReportCalculator.amountOf(it) },
                    cash = sumOfGroup(paid, SalesReportCalculator.PaymentGroup.CASH),
                    card = sumOfGroup(paid, SalesReportCalculator.PaymentGroup.CARD),
                    online = sumOfGroup(paid, SalesReportCalculator.PaymentGroup.ONLINE)
                )
            }
            .sortedByDescending { it.gross }

    private fun sumOfGroup(list: List<OrderRecord>, group: SalesReportCalculator.PaymentGroup): Double =
        list.filter { SalesReportCalculator.paymentGroup(it.paymentMode) == group }
            .sumOf { SalesReportCalculator.amountOf(it) }

    /**
     * Per (branch, staff) rollup of paid orders (not cancelled), highest gross first. Orders
     * without a server name are grouped under "—".
     */
    fun byStaff(orders: List<OrderRecord>, mainName: String): List<StaffSales> =
        orders.filter { it.isPaid && !it.isCancelled }
            .groupBy { it.branchId to (it.servedBy.ifBlank { "—" }) }
            .map { (key, list) ->
                val branchName = list.firstOrNull { it.branchName.isNotBlank() }?.branchName
                    ?: key.first.ifBlank { mainName }
                // The key is (branchId, staff), so one staff name at two branches gives two rows.
                StaffSales(
                    branchName = branchName,
                    staff = key.second,
                    orders = list.size,
                    gross = list.sumOf { SalesReportCalculator.amountOf(it) }
                )
            }
            .sortedByDescending { it.gross }
}
