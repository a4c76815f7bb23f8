/*
 * One requested item line, with quantity and per-unit price.
 */
package com.zennero.app.data

/**
 * TableRequest.total adds price times quantity over these items.
 */
data class TableRequestItem(
    val itemId: String,
    val name: String,
    val quantity: Int,
    val price: Double
)
