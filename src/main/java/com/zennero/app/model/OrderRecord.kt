package com.zennero.app.model

/**
 * Changing a var field changes equals and hashCode for this record.
 */
data class OrderRecord(
    val id: String,
    val source: String,
    var itemsSummary: String,
    var itemsList: List<OrderItemRecord> = emptyList(),
    var totalAmount: String,
    val paymentMode: String,
    val isPaid: Boolean,
    val statusText: String,
    val timeAgo: String,
    val createdAt: Long = 0L,
    val taxAmount: Double = 0.0,
    val branchId: String = "",
    val branchName: String = "",
    val servedBy: String = "",
    val returnedItems: List<OrderItemRecord> = emptyList(),
    val refundAmount: Double = 0.0,
    val returnNote: String = "",
    val kotPrintedBy: String = "",
    /** Display number for the business day; blank until one is given. */
    val orderNo: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    /** Card part of a MIXED payment; the rest was cash. */
    val mixedCardAmount: Double = 0.0,
    /** Staff member who took the payment at the till. */
    val collector: String = "",
    /** Staff member whose cash pocket the order's cash is credited to (StaffAccounts). */
    val paidBy: String = "",
    /** When the payment was taken (ms). */
    val dayTime: Long = 0L
) {
    /**
     * True whenever any item is returned, even if refundAmount stays 0.0.
     */
    val hasReturn: Boolean
        get() = returnedItems.isNotEmpty()

    /** A voided order: its status reads "Cancelled". */
    val isCancelled: Boolean
        get() = statusText.contains("Cancelled", ignoreCase = true)

    /** Still to be paid: neither paid nor cancelled. */
    val isOpen: Boolean
        get() = !isPaid && !isCancelled
}
