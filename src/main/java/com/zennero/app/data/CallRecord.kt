package com.zennero.app.data

/** One call record. */
data class CallRecord(
    val id: String,
    val to: String,
    val toName: String,
    val from: String,
    val at: Long
)
