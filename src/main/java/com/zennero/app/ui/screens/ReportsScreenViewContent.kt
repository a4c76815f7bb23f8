package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.SalesReport
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import java.io.File

/**
 * The MutableState fields belong to the caller; writes here update the caller's screen state.
 */
class ReportsScreenViewContent(
    private val report: SalesReport?,
    private val storeName: String,
    private val branchName: String,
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
                // Each edit clears the notification so an old export result does not stay on
                // screen. The field shows an error while parseInputDate returns null.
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
                // A null range means the custom dates gave no usable period. The export still runs
                // if a report exists, with an empty period label.
                if (range == null) {
                    Text("Enter valid dates (From must be before To)", fontSize = 12.sp, color = Color(0xFFB91C1C))
                }
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Going back has no lower bound. Negative offsets count past periods, so -2 is two
                // periods before the current one.
                IconButton(onClick = { periodOffset.value -= 1; notificationMsg.value = null }) {
                    PlatformIcon("ChevronLeft")
                }
                Text(range?.third ?: "", modifier = Modifier.width(170.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Moving forward is only possible while looking at a past period
                IconButton(onClick = { periodOffset.value += 1; notificationMsg.value = null }, enabled = periodOffset.value < 0) {
                    PlatformIcon("ChevronRight")
                }
                // The reset button appears only away from the current period. Any period other
                // than DAILY, WEEKLY or MONTHLY gets the "this year" label; CUSTOM never reaches
                // here.
                if (periodOffset.value != 0) {
                    TextButton(onClick = { periodOffset.value = 0; notificationMsg.value = null }) {
                        Text(
                            when (selectedPeriod.value) {
                                ReportFilterPeriod.DAILY -> when (currentLanguage) { "ar" -> "اليوم"; "zh" -> "今天"; "es" -> "Hoy"; "fr" -> "Aujourd'hui"; else -> "Today" }
                                ReportFilterPeriod.WEEKLY -> when (currentLanguage) { "ar" -> "هذا الأسبوع"; "zh" -> "本周"; "es" -> "Esta semana"; "fr" -> "Cette semaine"; else -> "This week" }
                                ReportFilterPeriod.MONTHLY -> when (currentLanguage) { "ar" -> "هذا الشهر"; "zh" -> "本月"; "es" -> "Este mes"; "fr" -> "Ce mois"; else -> "This month" }
                                else -> when (currentLanguage) { "ar" -> "هذا العام"; "zh" -> "本年度"; "es" -> "Año en curso"; "fr" -> "Cette année"; else -> "This year" }
                            }
                        )
                    }
                }
            }
        }
        Button(
            onClick = { exportReport(report, storeName, branchName, range, notificationMsg) },
            enabled = report != null,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF047857), contentColor = Color.White)
        ) {
            // Only Arabic gets its own label; every other language shows "🖨 PDF".
            Text(
                when (currentLanguage) {
                    "ar" -> "🖨 طباعة / PDF"; "zh" -> "🖨 PDF"; "es" -> "🖨 PDF"; "fr" -> "🖨 PDF"; else -> "🖨 PDF" }
            )
        }
    }

    private fun exportReport( 
        report: SalesReport?,
        storeName: String,
        branchName: String,
        range: Triple<Long, Long, String>?,
        notificationMsg: MutableState<String?>
    ) {
        // The button is already disabled without a report; this guard also covers any other
        // caller.
        if (report == null) return
        // The whole try expression is the new notification, so the message shows either the saved
        // path or the exception's message. An empty period label is passed when range is null.
        notificationMsg.value = try {
            val path = ReportExporter.exportSalesPdf(report, storeName, branchName, range?.third ?: "")
            "📄 PDF report saved" + (if (PlatformHooks.openDocument(File(path))) " and opened" else "") + ": $path"
        } catch (e: Exception) {
            "❌ Could not save the PDF: ${e.message}"
        }
    }
}
