/*
 * Renders a scrollable form for a new printer, with text fields for name, connection type and
 * address followed by the job options. Each field shows the value held in the caller's
 * MutableState and writes each edit straight back, so the caller owns all form state and reads the
 * result from those same objects. The offered categories come from uiState, while the chosen ones
 * are collected in newCats.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.viewmodel.PosUiState

@Composable
private fun AddPrinterBasicForm(
    newCats: SnapshotStateList<String>,
    newPrinterName: MutableState<String>,
    newConnectionType: MutableState<String>,
    newAddress: MutableState<String>,
    uiState: State<PosUiState>,
    isMainCashPrinter: MutableState<Boolean>,
) {
    // Remembered, so the scroll position survives the recomposition caused by each keystroke.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(value = newPrinterName.value, onValueChange = { newPrinterName.value = it }, modifier = Modifier.fillMaxWidth(), label = `ComposableSingletons$AuxiliaryScreensKt`.`lambda-93`)
        OutlinedTextField(value = newConnectionType.value, onValueChange = { newConnectionType.value = it }, modifier = Modifier.fillMaxWidth(), label = `ComposableSingletons$AuxiliaryScreensKt`.`lambda-94`)
        OutlinedTextField(value = newAddress.value, onValueChange = { newAddress.value = it }, modifier = Modifier.fillMaxWidth(), label = `ComposableSingletons$AuxiliaryScreensKt`.`lambda-95`)
        // Arguments are positional: available categories, the main-cash flag and its setter, then
        // the selected categories and their toggle; because the toggle removes a category that is
        // already present, it never adds a duplicate to newCats.
        PrinterJobOptions(
            uiState.value.categories,
            isMainCashPrinter.value,
            { isMainCashPrinter.value = it },
            newCats,
            // Toggles the category in the printer's selection
            { if (newCats.contains(it)) newCats.remove(it) else newCats.add(it) },
        )
    }
}
