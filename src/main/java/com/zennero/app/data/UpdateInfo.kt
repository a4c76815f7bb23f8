package com.zennero.app.data

/** An app update: its version, release notes, download URL and whether it is required. */
data class UpdateInfo(
    val version: String,
    val notes: String,
    val url: String,
    val required: Boolean
)
