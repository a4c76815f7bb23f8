/*
 * Holds one payment request record, keeping the amount as preformatted text.
 */
package com.zennero.app.data

data class PayRequest(
    val id: String,
    val packageName: String,
    val amountText: String,
    val methodName: String,
    val reference: String,
    val status: String,
    val createdAt: Long
)
