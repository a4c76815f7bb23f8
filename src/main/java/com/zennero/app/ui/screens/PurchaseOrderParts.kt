/*
 * Children of the Stock Purchase Order section: the small Fridge / Box / Kilo entry box of a
 * catalog row, and the order's action buttons (PurchaseOrderFlowContent is their body).
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.PurchaseItem
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosUiState

/** One count of a catalog row ("Fridge", "Box" or "Kilo"). */
@Composable
internal fun PoQtyBox(label: String, value: String, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.width(76.dp),
        label = { Text(label, fontSize = 11.sp) },
        textStyle = TextStyle(fontSize = 14.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
}

/** Clear the order, send it to the boss on WhatsApp as a PDF, pick ingredients. */
@Composable
internal fun FlowRowScope.PurchaseOrderActions(
    uiState: State<PosUiState>,
    purchaseItems: MutableState<List<PurchaseItem>>,
    notificationMsg: MutableState<String?>,
    isAddPurchaseDialogOpen: MutableState<Boolean>,
) {
    with(PurchaseOrderFlowContent(uiState, purchaseItems, notificationMsg, isAddPurchaseDialogOpen)) { invoke() }
}
