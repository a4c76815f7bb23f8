/*
 * One receipt line whose quantity times unit price feeds ReceiptData.total.
 */
package com.zennero.app.ui.components

data class ReceiptItem(val name: String, val qty: Int, val price: Double)
