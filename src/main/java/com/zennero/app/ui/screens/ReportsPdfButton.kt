/*
 * Renders a green export button whose click runs exportPdf. That function writes the loaded report
 * to a file through ReportExporter, asks PlatformHooks to open the file, and puts the outcome into
 * the shared notificationMsg state. The caller sees the result only through that notification.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.data.SalesReport

// Button that saves the current sales report as a PDF and tries to open it; `small` selects
// the compact layout. It is enabled only while a report is loaded.
@Composable
internal fun ReportsPdfButton(
    report: SalesReport?,
    storeName: String,
    branchName: String,
    range: Triple<Long, Long, String>?,
    notificationMsg: MutableState<String?>,
    currentLanguage: String,
    small: Boolean,
) {
    // In compact mode the default content padding is replaced with 10dp horizontal and 6dp
    // vertical padding.
    Button(
        onClick = { exportPdf(report, storeName, branchName, range, notificationMsg) },
        enabled = report != null,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF047857),
            contentColor = Color.White
        ),
        contentPadding = if (small)
            PaddingValues(horizontal = 10.dp, vertical = 6.dp)
        else
            ButtonDefaults.ContentPadding,
        content = { ReportsPdfButtonLabel(small, currentLanguage) }
    )
}

private fun exportPdf(
    report: SalesReport?,
    storeName: String,
    branchName: String,
    range: Triple<Long, Long, String>?,
    notificationMsg: MutableState<String?>,
) {
    // With no report loaded it returns without touching the notification, which matches the button
    // being disabled in that case.
    val current = report ?: return
    // Both branches produce a message, so every click overwrites the notification. Any Exception
    // thrown while exporting or opening becomes the error text.
    notificationMsg.value = try {
        // A null range gives an empty range label instead of failing.
        val path = com.zennero.app.data.ReportExporter.exportSalesPdf(
            report = current,
            storeName = storeName,
            branchName = branchName,
            periodLabel = range?.third ?: ""
        )
        val uri = java.io.File(path)
        // A false result still counts as a successful save. The message only leaves out " and
        // opened" and still shows the saved path.
        val opened = com.zennero.app.data.PlatformHooks.openDocument(uri)
        "📄 PDF report saved" + (if (opened) " and opened" else "") + ": $path"
    } catch (e: Exception) {
        "❌ Could not save the PDF: ${e.message}"
    }
}
