/*
 * Draws the printer-scan button's label as 12 sp bold text in PrimaryMaroon. It picks one of two
 * fixed strings from a single caller-owned flag.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

internal class FixedIpScanButtonLabel(
    private val isScanningPrinters: MutableState<Boolean>,
) {
    // Content of the printer scan button; the label reflects whether a scan is running.
    @Composable
    operator fun invoke(
        outlinedButtonScope: RowScope,
    ) {
        // Reading the flag's value during composition makes the label recompose whenever a scan
        // starts or stops.
        val label = if (isScanningPrinters.value) "Searching… (about 30 seconds)" else "Find printers with fixed IP (DHCP off)"
        Text(
            text = label,
            fontSize = 12.sp,
            color = PrimaryMaroon,
            fontWeight = FontWeight.Bold,
        )
    }
}
