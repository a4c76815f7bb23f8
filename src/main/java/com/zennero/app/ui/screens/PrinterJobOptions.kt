/*
 * Parts of the printer section: the job options of the add and edit forms (main cash bill,
 * kitchen-ticket categories and sub-categories, waiter phones), the chip they use, the names the
 * phone picker offers, the speed test's progress line, and the LAN and PC printer panels.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.StaffRole
import com.zennero.app.model.Category
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * What a printer prints: the customer bill (main cash printer), kitchen tickets of the ticked
 * categories and sub-categories, and, when [phoneNames] is given, the orders of the ticked waiter
 * phones (none ticked = every waiter).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PrinterJobOptions(
    allCategories: List<Category>,
    printCashSummary: Boolean,
    onCashSummaryChange: (Boolean) -> Unit,
    selectedCategories: List<String>,
    onToggleCategory: (String) -> Unit,
    subCategories: Map<String, List<String>> = emptyMap(),
    phoneNames: List<String>? = null,
    selectedPhones: List<String> = emptyList(),
    onTogglePhone: (String) -> Unit = {},
    onClearPhones: () -> Unit = {}
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = printCashSummary, onCheckedChange = onCashSummaryChange)
            Text("Main cash printer (prints the customer bill)", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Text("Kitchen tickets (KOT) for these categories:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (allCategories.isEmpty()) Text("No categories yet.", fontSize = 12.sp, color = Color.Gray)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PrinterJobCategoryChips(allCategories, selectedCategories, onToggleCategory, subCategories)
        }
        if (phoneNames != null) {
            Text("Orders from these waiter phones:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PrinterJobPhoneChips(selectedPhones, onClearPhones, phoneNames, onTogglePhone)
            }
        }
    }
}

/** A pill that is filled while [selected]; a tap calls [onClick]. */
@Composable
internal fun PrinterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) PrimaryMaroon else CardSurface)
            .border(1.dp, if (selected) PrimaryMaroon else BorderLight, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = if (selected) Color.White else TextPrimary)
    }
}

/**
 * Waiter names the phone picker offers: the staff who take orders (all but kitchen staff), then
 * any name already ticked that is no longer among them; names match ignoring case.
 */
internal fun phonePickerNames(uiState: PosUiState, selected: List<String>): List<String> =
    (uiState.staffMembers.filter { it.role != StaffRole.KITCHEN }.map { it.name } + selected)
        .filter { it.isNotBlank() }
        .distinctBy { it.trim().lowercase() }

/** The speed test's progress: each step's text replaces the notification. */
internal class SpeedTestProgress(private val notificationMsg: MutableState<String?>) : (String) -> Unit {
    override fun invoke(step: String) {
        notificationMsg.value = step
    }
}

/**
 * Printers answering on this device's networks (port 9100), searched again every 30 seconds;
 * ticking one adds it as a printer and opens it in the editor, unticking removes it.
 */
@Composable
internal fun LanPrintersPanel(
    viewModel: PosViewModel,
    printersList: List<PrinterConfig>,
    onEditPrinter: (PrinterConfig) -> Unit
) {
    val searching = remember { mutableStateOf(false) }
    val found = produceState<List<String>>(emptyList()) { searchLanPrinters(searching) }
    val nets = remember { PrinterUtils.localSubnets().joinToString(" / ") { "$it.x" } }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface),
        border = BorderStroke(1.dp, BorderLight)
    ) {
        with(LanPrintersFoundList(nets, found, searching, printersList, viewModel, onEditPrinter)) { Content() }
    }
}

/** Printers installed on this PC, checked again every 15 seconds (see [PcPrintersColumnContent]). */
@Composable
internal fun PcPrintersPanel(
    viewModel: PosViewModel,
    printersList: List<PrinterConfig>,
    onEditPrinter: (PrinterConfig) -> Unit,
    onNotification: (String) -> Unit
) {
    val installed = produceState<List<Pair<String, Int?>>>(emptyList()) { pollPcPrinters() }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface),
        border = BorderStroke(1.dp, BorderLight)
    ) {
        PcPrintersColumnContent(installed, printersList, viewModel, onNotification, onEditPrinter)
    }
}
