/*
 * Renders one row per address in foundState and matches each against the configured printers by
 * address. Tapping a row either removes the matching config through the view model, or builds a
 * new LAN printer config, adds it and passes it to onAdded. Content must run inside a ColumnScope.
 * Because it reads foundState and searchingState, it recomposes whenever the scan updates either
 * one.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.viewmodel.PosViewModel

// Card content of the LAN printers panel: lists printers found on the local network
// and lets the user tick one to add it to the POS or untick it to remove it.
internal class LanPrintersFoundList(
    private val nets: String,
    private val foundState: androidx.compose.runtime.State<List<String>>,
    private val searchingState: androidx.compose.runtime.MutableState<Boolean>,
    private val printersList: List<PrinterConfig>,
    private val viewModel: PosViewModel,
    private val onAdded: (PrinterConfig) -> Unit
) {
    @androidx.compose.runtime.Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "📶 Printers on the router (Wi-Fi / LAN)",
                color = Color(0xFF0F766E),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Reading value here subscribes this composable to the scan results, so rows appear as
            // addresses arrive.
            val found = foundState.value
            // With no results, the searching flag picks between a progress message and a hint that
            // shows nets as the prefix a printer's IP must start with.
            if (found.isEmpty()) {
                Text(
                    if (searchingState.value) "Searching the network ($nets)…"
                    else
                        "No printer found on this network ($nets). Its own IP must start like this.",
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
            for (ip in found) {
                // A found address counts as linked only when some configured printer's address
                // equals it exactly.
                val linked = printersList.find { it.address == ip }
                // Keying remember on linked and printersList rebuilds the cached handler whenever
                // the configuration changes, so a tap never acts on a stale linked state.
                val toggle: () -> Unit =
                    remember(linked, viewModel, ip, printersList, onAdded) {
                        {
                            if (linked != null) {
                                viewModel.removePrinter(linked.id)
                            } else {
                                // The id is lan_ plus the current time in milliseconds, and the
                                // station defaults to Kitchen Station. It becomes the main cash
                                // printer only if no existing printer is one: with an empty list
                                // it is main, but with one main printer already present it is not.
                                val p = PrinterConfig(
                                    "lan_" + System.currentTimeMillis(),
                                    "Network Printer (${ip})",
                                    "LAN / IP",
                                    ip,
                                    "Kitchen Station",
                                    isMainCashPrinter = printersList.none { it.isMainCashPrinter },
                                )
                                // The config goes to the view model first, and only then does
                                // onAdded let the caller react to it.
                                viewModel.addPrinter(p)
                                onAdded(p)
                            }
                        }
                    }
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(cardSurface)
                            .clickable(onClick = toggle)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onCheckedChange null, the checkbox only shows state and the clickable
                    // row handles taps, so one tap toggles once.
                    Checkbox(
                        checked = linked != null,
                        onCheckedChange = null,
                        colors = CheckboxDefaults.colors(Color(0xFF0D9488)),
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            ip.substringBefore(':'),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Both texts say Connected because only found addresses are listed; the
                        // rest depends on whether the POS uses the printer.
                        Text(
                            if (linked != null)
                                "🟢 Connected • used by the POS"
                            else
                                "🟢 Connected • tick to use it for bills / KOT",
                            color = Color(0xFF15803D),
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}
