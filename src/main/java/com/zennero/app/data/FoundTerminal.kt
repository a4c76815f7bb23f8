package com.zennero.app.data

/** A payment terminal found on the network. */
data class FoundTerminal(
    val ip: String,
    val port: Int,
    val type: String,
    val label: String
)
