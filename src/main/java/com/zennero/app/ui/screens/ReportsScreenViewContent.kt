/*
 * Draws the period controls for a reports screen, switching on the selected period between two
 * date text fields for a custom range and a back/forward stepper with a reset button for every
 * other period. The class only reads and writes the shared state holders it is given, so the
 * caller's state changes whenever a field is edited or the offset moves. Every control also clears
 * the notification message. The range arrives already computed; nothing here derives it from the
 * dates or the offset.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

class ReportsScreenViewContent(
    private val range: Triple<Long, Long, String>?,
    private val selectedPeriod: MutableState<ReportFilterPeriod>,
    private val customFrom: MutableState<String>,
    private val notificationMsg: MutableState<String?>,
    private val currentLanguage: String,
    private val customTo: MutableState<String>,
    private val periodOffset: MutableIntState
) {
    @Composable
    fun FlowRowScope.Content() {
        if (selectedPeriod.value == ReportFilterPeriod.CUSTOM) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Raw text is stored as typed, and the field shows its error state whenever
                // parseInputDate returns null for the current text.
                OutlinedTextField(
                    value = customFrom.value, onValueChange = { customFrom.value = it; notificationMsg.value = null },
                    modifier = Modifier.width(200.dp),
                    isError = parseInputDate(customFrom.value) == null,
                    singleLine = true,
                    label = { if (currentLanguage == "ar") Text("من تاريخ") else Text("From date") },
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )
                OutlinedTextField(
                    value = customTo.value, onValueChange = { customTo.value = it; notificationMsg.value = null },
                    modifier = Modifier.width(200.dp),
                    isError = parseInputDate(customTo.value) == null,
                    singleLine = true,
                    label = { if (currentLanguage == "ar") Text("إلى تاريخ") else Text("To date") },
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )
                // In custom mode a null range is the only sign of bad input, so this one message
                // covers an unparseable field and a reversed order alike.
                if (range == null) {
                    Text("Enter valid dates (From must be before To)", fontSize = 12.sp, color = Color(0xFFB91C1C))
                }
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The offset counts whole periods away from the current one and has no lower
                // bound, so from 0 two presses give -2.
                IconButton(onClick = { periodOffset.value -= 1; notificationMsg.value = null }) {
                    PlatformIcon("ChevronLeft")
                }
                // The fixed width keeps the arrows from shifting as the label changes, and a null
                // range leaves the label blank.
                Text(range?.third ?: "", modifier = Modifier.width(170.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Moving forward is only possible while looking at a past period
                IconButton(onClick = { periodOffset.value += 1; notificationMsg.value = null }, enabled = periodOffset.value < 0) {
                    PlatformIcon("ChevronRight")
                }
                // The reset button appears only away from the current period. Any period other
                // than DAY or MONTH gets the "this year" label; CUSTOM never reaches here.
                if (periodOffset.value != 0) {
                    // From -2, one press jumps straight back to 0, whereas the forward arrow would
                    // take two presses.
                    TextButton(onClick = { periodOffset.value = 0; notificationMsg.value = null }) {
                        Text(
                            when (selectedPeriod.value) {
                                // Any language code not listed here falls back to the English
                                // label, as it does in the other two branches.
                                ReportFilterPeriod.DAY -> when (currentLanguage) { "ar" -> "اليوم"; "zh" -> "今天"; "es" -> "Hoy"; "fr" -> "Aujourd'hui"; else -> "Today" }
                                ReportFilterPeriod.MONTH -> when (currentLanguage) { "ar" -> "هذا الشهر"; "zh" -> "本月"; "es" -> "Este mes"; "fr" -> "Ce mois"; else -> "This month" }
                                else -> when (currentLanguage) { "ar" -> "هذا العام"; "zh" -> "本年度"; "es" -> "Año en curso"; "fr" -> "Cette année"; else -> "This year" }
                            }
                        )
                    }
                }
            }
        }
    }
}
