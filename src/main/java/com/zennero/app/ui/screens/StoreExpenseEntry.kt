/*
 * Holds one store expense; amount is a Double and date stays a plain String.
 */
package com.zennero.app.ui.screens

data class StoreExpenseEntry(
    val id: String,
    val title: String,
    val amount: Double,
    val billRef: String,
    val date: String
)
