/*
 * Renders the purchase-order action buttons inside a flow row and works on purchase-item,
 * notification and dialog state that the caller owns and passes in. Clearing resets each item's
 * selection and Fridge / Box / Kilo fields. Sending first checks that items are selected and that
 * the boss number is valid, then builds PoRow entries and exports a PDF through ReportExporter.
 * WhatsApp.sendFile then runs on a background thread, and every outcome is reported by overwriting
 * notificationMsg.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.ReportExporter
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import java.io.File

/**
 * Holds only references to the caller's state, so writing to purchaseItems, notificationMsg or
 * isAddPurchaseDialogOpen changes the caller's screen directly.
 */
internal class PurchaseOrderFlowContent(
    private val uiState: State<PosUiState>,
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val notificationMsg: MutableState<String?>,
    private val isAddPurchaseDialogOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        val allSelected = purchaseItems.value.isNotEmpty() && purchaseItems.value.all { it.isSelected }
        val screenInfo = LocalScreenInfo.current
        // On phones each button takes the full width, so the buttons stack one per row.
        val buttonModifier = if (screenInfo.isPhone) Modifier.fillMaxWidth() else Modifier
        // Clearing is enabled while any item is selected or has a Fridge, Box or Kilo entry, so an
        // order with typed amounts but nothing selected can still be cleared.
        val canClearOrder = purchaseItems.value.any {
            it.isSelected || it.fridge.isNotBlank() || it.box.isNotBlank() || it.kilo.isNotBlank()
        }
        OutlinedButton(
            onClick = {
                purchaseItems.value = purchaseItems.value.map {
                    it.copy(isSelected = false, fridge = "", box = "", kilo = "")
                }
            },
            modifier = buttonModifier,
            enabled = canClearOrder,
            shape = RoundedCornerShape(8.dp)
        ) {
            // The label counts only selected items, so it can read 0 while the button is still
            // enabled because of leftover amounts.
            Text("Clear order (${purchaseItems.value.count { it.isSelected }})", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Button(
            onClick = {
                val items = purchaseItems.value.filter { it.isSelected }
                val boss = WhatsApp.normalizePhone(uiState.value.bossWhatsapp, uiState.value.whatsappCountryCode)
                if (items.isEmpty()) {
                    // The empty-selection check runs before the phone check, so with both missing
                    // only this message is shown.
                    notificationMsg.value = "⚠️ Add at least one item to the order first (type Fridge / Box / Kilo, then press Add)."
                } else if (boss.length < 8) {
                    // The number is checked after normalization, so a result shorter than 8
                    // characters is rejected.
                    notificationMsg.value = "⚠️ Enter the boss WhatsApp number first."
                } else {
                    val pdfPath = try {
                        ReportExporter.exportPurchaseOrderPdf(
                            uiState.value.restaurantName, uiState.value.branchName,
                            items.map { item ->
                                // Fall back to the plain quantity only when no Fridge / Box / Kilo amount is given
                                val quantities = if (
                                    item.fridge.isBlank() && item.box.isBlank() && item.kilo.isBlank()
                                ) "${item.quantity} ${item.unit}".trim() else ""
                                // The quantity column joins the fallback quantity and notes with "
                                // - ", skipping blanks: quantity 2, unit "kg", notes "fresh" gives
                                // "2 kg - fresh". If Fridge is "3", only "fresh" remains.
                                ReportExporter.PoRow(
                                    name = item.name,
                                    fridge = item.fridge.trim(), box = item.box.trim(), kilo = item.kilo.trim(),
                                    quantity = listOf(quantities, item.notes).filter { it.isNotBlank() }.joinToString(" - ")
                                )
                            }
                        )
                    } catch (e: Exception) {
                        // A failed export is reported here and the null result skips the WhatsApp
                        // step.
                        notificationMsg.value = "❌ Could not make the PDF: ${e.message}"
                        null
                    }
                    if (pdfPath != null) {
                        // The auto-send flag is read here on the click path, before the thread
                        // starts.
                        val auto = uiState.value.autoSendPurchasePdf
                        notificationMsg.value = "📲 Purchase order PDF ready. Opening WhatsApp for the boss..."
                        // sendFile runs on a new thread, so the click handler returns at once. Its
                        // result replaces the "ready" message and always includes the saved PDF
                        // path.
                        Thread {
                            val sent = WhatsApp.sendFile(boss, File(pdfPath), "${uiState.value.restaurantName} - Purchase Order", auto)
                            notificationMsg.value = if (sent) "📲 Purchase order PDF sent to the boss: $pdfPath" else "⚠️ Could not open WhatsApp. The PDF is saved: $pdfPath"
                        }.start()
                    }
                }
            },
            modifier = buttonModifier,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF15803D))
        ) { Text("📷 Open in WhatsApp") }

        // Only raises the caller's flag. It changes no items itself.
        Button(
            onClick = { isAddPurchaseDialogOpen.value = true },
            modifier = buttonModifier,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
        ) { Text("➕ Pick ingredients") }

    }
}
