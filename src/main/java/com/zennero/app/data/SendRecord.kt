/*
 * Holds one send-log entry that SendLog stores and loads.
 */
package com.zennero.app.data

data class SendRecord(
    val at: Long,          // unix ms момента отправки
    val channel: String,   // "telegram" | "email"
    val subject: String,
    val ok: Boolean,
    val detail: String
)
