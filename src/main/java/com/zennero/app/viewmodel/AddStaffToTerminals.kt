/*
 * Registers one staff member on each chosen terminal, collecting the names of devices that
 * succeeded and a per-device error text for each failure, then shows one combined snackbar through
 * the view model.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.StaffMember
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice

/** Adds a single saved member to the chosen terminals and shows the outcome in a snackbar. */
internal fun addStaffToTerminals(model: PosViewModel, terminals: List<TerminalDevice>, member: StaffMember) {
    val done = mutableListOf<String>()
    val failed = mutableListOf<String>()
    terminals.forEach { device ->
        try {
            // A device counts as done only if addUser returns without throwing, and a failure on
            // one device does not stop the rest.
            TerminalClients.addUser(device, member.terminalNo, member.name); done += device.name
        } catch (e: Exception) {
            failed += "${device.name}: ${e.message}"
        }
    }
    model.showSnackBar(
        buildString {
            if (done.isNotEmpty()) {
                append(
                    "✅ ${member.name} (No. ${member.terminalNo}) added on ${done.joinToString()}." +
                        " Now take the finger / face on the terminal."
                )
            }
            if (failed.isNotEmpty()) {
                // Two spaces separate the failure part from a success part already written.
                if (isNotEmpty()) append("  ")
                append("❌ ${failed.joinToString("; ")}")
            }
        }
    )
}
