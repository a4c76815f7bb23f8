/*
 * Registers one staff member on each terminal device and reports the results in a single snackbar,
 * one group for successes and one for failures.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.StaffMember
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalDevice

internal fun PosViewModel.pushStaffToTerminals(devices: List<TerminalDevice>, staff: StaffMember) {
        val ok = mutableListOf<String>()
        val failed = mutableListOf<String>()
        // Each device is tried on its own, so one exception never stops the rest.
        devices.forEach { d ->
            try {
                TerminalClients.addUser(d, staff.terminalNo, staff.name)
                ok.add(d.name)
            } catch (e: Exception) {
                failed.add("${d.name}: ${e.message}")
            }
        }
        val msg = buildString {
            if (ok.isNotEmpty()) append("✅ ${staff.name} (No. ${staff.terminalNo}) added on ${ok.joinToString()}. Now take the finger / face on the terminal.")
            // The separating spaces appear only after a success part. For example, A succeeds and
            // B fails with "timeout": "...added on A...  ❌ B: timeout". An empty device list shows
            // an empty message.
            if (failed.isNotEmpty()) append("${if (isNotEmpty()) "  " else ""}❌ ${failed.joinToString("; ")}")
        }
        showSnackBar(msg)
}
