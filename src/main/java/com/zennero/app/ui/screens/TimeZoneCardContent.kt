/*
 * Renders the body of a time zone and location settings card as a composable lambda with a
 * ColumnScope receiver, so it can be passed wherever card content is expected. The caller owns the
 * place, auto and checking states. This class reads them through delegates and writes auto and
 * checking back. Flipping the switch updates both the UI state and location.auto. The button runs
 * location.refresh off the main thread and then reports the outcome in a snack bar.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.DeviceLocation
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Time Zone & Location" card: shows the detected place & active time,
 *  an auto-switch toggle, and a manual re-check. */
internal class TimeZoneCardContent(
    private val location: DeviceLocation,
    private val scope: CoroutineScope,
    private val viewModel: PosViewModel,
    private val placeState: State<DeviceLocation.Place?>,
    private val autoState: MutableState<Boolean>,
    private val checkingState: MutableState<Boolean>
) {

    @Composable
    fun invoke(cardScope: ColumnScope) {
        // Reading through the delegate subscribes this composition to placeState, so a newly
        // detected place recomposes the card.
        val place by placeState
        var auto by autoState
        var checking by checkingState

        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Time Zone & Location", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            HorizontalDivider(color = borderLight)
            Text(
                "RPOS finds where this device is from its internet connection and shows bill times, the clock and reports in that place's local time, even if the computer's time zone is set wrong.",
                fontSize = 12.sp, color = Color.Gray
            )

            Text(
                place?.let { "📍 " + it.label.ifBlank { it.timeZone } }
                    ?: "📍 Location not found yet (needs internet)",
                fontWeight = FontWeight.Bold, fontSize = 13.sp
            )

            // Keyed on place and auto, so the zone is recomputed only when the detected place or
            // the switch changes; otherwise the cached value is reused across recompositions.
            val activeZone = remember(place, auto) { location.activeZone() }
            Text("Showing time in: $activeZone (${location.offsetText(activeZone)})", fontSize = 12.sp)
            // The device's own zone is listed only when it differs from the zone in use, so both
            // appear only when they disagree.
            if (location.systemZone != activeZone) {
                Text(
                    "This device itself is set to: ${location.systemZone} (${location.offsetText(location.systemZone)})",
                    fontSize = 12.sp, color = Color.Gray
                )
            }

            IconSwitchRow(
                Icons.Default.Schedule,
                if (auto) "Automatic: use this place's time zone" else "Off: use the device's own time zone",
                "",
                auto
            ) {
                // Both the Compose state and location.auto are set, so the label and the remember
                // key change at once while location keeps the chosen mode.
                auto = it
                location.auto = it
            }

            // Setting checking before launching disables the button, so a second tap cannot start
            // another refresh while one is running.
            OutlinedButton(
                onClick = {
                    checking = true
                    scope.launch {
                        // refresh may block on the network, so it runs on the IO dispatcher; a
                        // null result leads to the failure message below.
                        val found = withContext(Dispatchers.IO) { location.refresh() }
                        // Runs after withContext returns, back in scope's context, re-enabling the
                        // button before the outcome is shown.
                        checking = false
                        viewModel.showSnackBar(
                            if (found != null) "📍 ${found.label} · ${found.timeZone}"
                            else "⚠️ Could not find the location. Check the internet."
                        )
                    }
                },
                enabled = !checking,
                shape = RoundedCornerShape(8.dp)
            ) {
                // The label follows checking, so the user sees progress while the button is
                // disabled.
                Text(
                    if (checking) "Checking…" else "Check Location Now",
                    color = primaryMaroon, fontWeight = FontWeight.Bold, fontSize = 12.sp
                )
            }
        }
    }
}
