package com.zennero.app.data

data class TableRequest(
    val id: String,
    val type: String,
    val tableId: String,
    val tableName: String,
    val items: List<TableRequestItem>,
    val note: String,
    val createdAt: Long,
    val status: String,
    val offerId: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerLocation: String = "",
    /** Menu-link order: "P" pickup, anything else delivery; blank for table and offer requests. */
    val linkType: String = ""
) {
    val isOffer: Boolean get() = offerId.isNotBlank()
    val isLink: Boolean get() = linkType.isNotBlank()
    /**
     * Recomputed on every read; two at 3.5 plus one at 4.0 gives 11.0, and no items gives 0.0.
     */
    val total: Double    get() = items.sumOf { it.price * it.quantity }
}
