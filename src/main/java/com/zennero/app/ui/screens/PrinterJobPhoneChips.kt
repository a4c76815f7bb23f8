/*
 * Renders waiter filter chips for a printer job: an "All waiters" chip plus one per phone name.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
fun FlowRowScope.PrinterJobPhoneChips(
    selectedPhones: List<String>,
    onAllPhones: () -> Unit,
    phoneNames: List<String>,
    onTogglePhone: (String) -> Unit,
) {
    // An empty selection stands for every waiter.
    PrinterChip("All waiters", selectedPhones.isEmpty()) { onAllPhones() }
    phoneNames.forEach { name ->
        PrinterChip(
            name,
            selectedPhones.any { it.equals(name, ignoreCase = true) },
        ) { onTogglePhone(name) }
    }
}
