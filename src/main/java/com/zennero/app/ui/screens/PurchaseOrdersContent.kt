/*
 * Renders the purchase-order section inside a caller's FlowRow: a header with item and selection
 * counts, then a row with a select-all toggle, a send button and an add button. All state is
 * hoisted MutableState owned by the caller, so writes here to the items, the message or the dialog
 * flag recompose wherever those are read. Sending keeps only the selected items and normalizes the
 * boss number. It then builds a PDF through ReportExporter and hands the file to WhatsApp.sendFile
 * on a background thread, reporting each outcome through notificationMsg.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.zennero.app.data.ReportExporter
import com.zennero.app.data.WhatsApp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState

import java.io.File

/**
 * Declared as a FlowRowScope extension, so the Column and inner FlowRow become children of the
 * caller's FlowRow; uiState is only read here, never written.
 */
@Composable
fun FlowRowScope.PurchaseOrdersContent(
    uiState: State<PosUiState>,
    purchaseItems: MutableState<List<PurchaseItem>>,
    notificationMsg: MutableState<String>,
    isAddPurchaseDialogOpen: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Recounted on every recomposition; with three items of which two are selected the
        // subtitle reads "2 selected".
        var selectedCount = 0
        for (item in purchaseItems.value) {
            if (item.isSelected) {
                selectedCount += 1
            }
        }
        Text(text = "Store & Kitchen Purchase Orders (${purchaseItems.value.size})", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(text = "Select items to order ($selectedCount selected), edit quantities, or remove items", fontSize = 12.sp, color = Color.Gray)
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp), 
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // True only when the list is non-empty and every item is selected; the button toggles all items.
        val allSelected = purchaseItems.value.isNotEmpty() && purchaseItems.value.all { it.isSelected }
        // Each item is copied with the inverse of allSelected: a fully selected list is cleared,
        // and a partly or wholly unselected list becomes fully selected; an empty list maps to
        // empty.
        OutlinedButton(
            onClick = {
                purchaseItems.value = purchaseItems.value.map { it.copy(isSelected = !allSelected) }
            }, 
            shape = RoundedCornerShape(8.dp)
        ) {
            PurchaseOrderLabel(allSelected, purchaseItems)
        }
        Button(
            onClick = {
                val selectedForPdf = purchaseItems.value.filter { it.isSelected }
                val bossPhone = WhatsApp.normalizePhone(uiState.value.bossWhatsapp, uiState.value.whatsappCountryCode)
                
                if (selectedForPdf.isEmpty()) {
                    // Checked before the phone, so an empty selection reports this even when no
                    // number is set.
                    notificationMsg.value = "⚠️ Please select at least one item to order!"
                } else if (bossPhone.length < 8) {
                    // Reached only when items are selected but the normalized number is shorter
                    // than 8 characters.
                    notificationMsg.value = "⚠️ Enter the boss WhatsApp number first."
                } else {
                    // Any Exception from the export sets the error message and yields null, which
                    // skips the send step below.
                    val pdfPath = try {
                        ReportExporter.exportPurchaseOrderPdf(
                            uiState.value.restaurantName, 
                            uiState.value.branchName,
                            selectedForPdf.map { Triple(it.name, "${it.quantity} ${it.unit}", it.notes) }
                        )
                    } catch (e: Exception) {
                        notificationMsg.value = "❌ Could not make the PDF: ${e.message}"
                        null
                    }
                    
                    if (pdfPath != null) {
                        // Read on the UI thread before the thread starts; the captured value is
                        // what sendFile receives.
                        val shouldSendAutomatically = uiState.value.autoSendPurchasePdf
                        notificationMsg.value = "📲 Purchase order PDF ready. Opening WhatsApp for the boss..."
                        
                        // Sending goes through WhatsApp off the UI thread.
                        Thread {
                            val success = WhatsApp.sendFile(
                                bossPhone,
                                File(pdfPath),
                                "${uiState.value.restaurantName} - Purchase Order",
                                shouldSendAutomatically
                            )
                            // Written from the background thread; both outcomes report the saved
                            // PDF path, since the file exists whether or not WhatsApp opened.
                            notificationMsg.value = if (success) "📲 Purchase order PDF sent to the boss: $pdfPath"
                            else "⚠️ Could not open WhatsApp. The PDF is saved: $pdfPath"
                        }.start()
                    }
                }
             },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF15803D)), 
            shape = RoundedCornerShape(8.dp)
        ) {
            PurchaseOrderSendLabel()
        }
        // Only sets the caller's flag to true; whatever reads isAddPurchaseDialogOpen shows and
        // closes the dialog.
        Button(
            onClick = { isAddPurchaseDialogOpen.value = true }, 
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon), 
            shape = RoundedCornerShape(8.dp)
        ) {
            PurchaseOrderAddLabel()
        }
    }
}
