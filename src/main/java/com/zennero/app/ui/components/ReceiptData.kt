/*
 * Holds one receipt's header fields and its line items.
 */
package com.zennero.app.ui.components

data class ReceiptData(
    val nameAr: String, val nameEn: String, val address: String, val phone: String, val cr: String,
    val orderId: String, val table: String, val date: String, val items: List<ReceiptItem>
) { val total: Double get() = items.sumOf { it.qty * it.price } }
