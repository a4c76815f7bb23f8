package com.zennero.app.model

/**
 * A dining table. Every field has a default, so Firebase can build it through the no-arg
 * constructor; the defaults match the ones the catalog parsers fall back to.
 *
 * [occupiedDurationMinutes], [activeOrderId] and [guestCount] describe the current sitting and
 * are reset when the table is freed.
 */
data class RestaurantTable(
    val id: String = "",
    val number: Int = 1,
    val name: String = "",
    val capacity: Int = 4,
    val status: TableStatus = TableStatus.AVAILABLE,
    val occupiedDurationMinutes: Int = 0,
    val activeOrderId: String? = null,
    val waiterName: String = "Server Alex",
    val guestCount: Int = 0,
    val branchId: String = "",
)
