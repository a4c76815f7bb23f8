/*
 * Holds one terminal's address, login and branch; TerminalClients sends any type except zkteco to
 * Hikvision.
 */
package com.zennero.app.data

data class TerminalDevice(
    val id: String, val name: String, val ip: String, val port: Int,
    val username: String, val password: String, val branchId: String,
    val type: String = TerminalClients.HIKVISION,   // hikvision | zkteco
)
