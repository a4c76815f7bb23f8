/*
 * Draws a search field and a PDF export button into the caller's FlowRow. The search field writes
 * every keystroke straight into searchQuery. The export button builds a report title from the
 * active tab label plus the date mode, then passes the already-filtered orders and the restaurant
 * and branch names to ReportExporter. It next tries to open the saved file through PlatformHooks
 * and reports the outcome by setting notificationMsg. This class only reads filteredOrders and the
 * filter states; the filtering itself happens in the caller, so the PDF holds exactly the list the
 * caller computed.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.ReportExporter
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textHint
import com.zennero.app.viewmodel.PosUiState

import java.io.File

/** Trailing header actions: search field, then the PDF export button,
 *  inside the same FlowRow. */
class OrdersHeaderActions(
    private val searchQuery: MutableState<String>,
    private val uiState: State<PosUiState>?,
    private val filteredOrders: List<OrderRecord>,
    private val activeFilter: MutableState<OrderFilterTab>,
    private val dateMode: MutableState<OrderDateMode>,
    private val dateRange: MutableState<OrderDateRange?>,
    private val notificationMsg: MutableState<String?>,
) {
    /**
     * Needs a FlowRowScope receiver so both controls join the caller's wrapping header row.
     */
    @Composable
    fun FlowRowScope.Content() {
        // ── Search field
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            placeholder = { Text("Search orders…", fontSize = 12.sp, color = textHint) },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = textHint, modifier = Modifier.size(16.dp)) },
            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
            singleLine = true,
            modifier = Modifier.widthIn(max = 380.dp).heightIn(min = 56.dp),
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = primaryMaroon, unfocusedBorderColor = borderLight,
                focusedContainerColor = cardSurface, unfocusedContainerColor = cardSurface
            )
        )

        // ── Export PDF
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Export runs synchronously inside the click handler. Any Exception from building the
            // title, writing the file or opening it is caught and becomes the error notification
            // instead of escaping.
            Button(
                onClick = {
                    notificationMsg.value = try {
                        // State is read at click time, so the names are current; a null state
                        // gives empty restaurant and branch names.
                        val s = uiState?.value
                        val base = activeFilter.value.label
                        // For example, a tab labelled "Completed" with TODAY mode yields the title
                        // "Completed | Today".
                        val withDate = when (dateMode.value) {
                            OrderDateMode.ALL -> base
                            OrderDateMode.TODAY -> "$base | Today"
                            // RANGE with no range chosen falls back to the bare tab label, the
                            // same title as ALL.
                            OrderDateMode.RANGE -> dateRange.value?.let { "$base | ${orderDateRangeLabel(it)}" } ?: base
                        }
                        // Exports the list given when this instance was built, and the returned
                        // path is both shown to the user and opened. " and opened" is added only
                        // when openDocument returns true.
                        val path = ReportExporter.exportOrdersPdf(
                            filteredOrders,
                            withDate,
                            s?.restaurantName ?: "", s?.branchName ?: ""
                        )
                        "📄 Orders PDF saved${if (PlatformHooks.openDocument(File(path))) " and opened" else ""}: $path"
                    } catch (e: Exception) { "❌ Could not save the report: ${e.message}" }
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF047857), contentColor = Color.White)
            ) {
                // Passing a null content description marks the icon as decorative, because the
                // "Export PDF" text already labels the button.
                Icon(Icons.Default.PictureAsPdf, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Export PDF", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
