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
    val kotPrintedBy: String = ""
) {
    /**
     * True whenever any item is returned, even if refundAmount stays 0.0.
     */
    val hasReturn: Boolean
        get() = returnedItems.isNotEmpty()
}
