package com.zennero.app.ui.screens

/**
 * Purchase Order (PO) item; new items start out selected.
 */
data class PurchaseItem(
    val id: String,
    val name: String,
    val quantity: String,
    val unit: String,
    val notes: String,
    val isSelected: Boolean = true
)
