/*
 * Renders the settings block for cashier restrictions and WhatsApp bill sharing inside a parent
 * column. The two restriction toggles read and write MutableState holders that the caller owns.
 * The WhatsApp controls read from the view model's UiState and write back through its setters, so
 * they only change on screen once the new state comes back through uiState. The auto-send checkbox
 * and the number-prefix field appear only while sharing is enabled.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Discount
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Declared as an extension on ColumnScope, so it can only be called from inside a Column-like
 * layout.
 */
@Composable
fun ColumnScope.SecurityRestrictionsSection(
    viewModel: PosViewModel,
    uiState: State<PosUiState>,
    pinForDiscount: MutableState<Boolean>,
    managerApprovalForVoid: MutableState<Boolean>,
) {
    // Holds the heading, the dividers and every row, with 16dp padding and 14dp between each
    // child.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Security & Cashier Restrictions", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        HorizontalDivider(color = borderLight)
        // The lambda writes straight to the caller's MutableState and makes no view model call, so
        // saving this choice is left to whoever owns pinForDiscount.
        IconSwitchRow(
            icon = Icons.Filled.Discount,
            title = "Manager PIN for discounts",
            subtitle = "4-digit PIN before a custom discount",
            checked = pinForDiscount.value,
            onCheckedChange = { pinForDiscount.value = it },
        )
        // Uses the same local-state pattern as the discount toggle, through
        // managerApprovalForVoid.
        IconSwitchRow(
            icon = Icons.Filled.DeleteSweep,
            title = "Manager approval to void",
            subtitle = "No item deletion after KOT is sent",
            checked = managerApprovalForVoid.value,
            onCheckedChange = { managerApprovalForVoid.value = it },
        )
        HorizontalDivider(color = borderLight)

        // WhatsApp bill sharing (configurable country code)
        IconSwitchRow(
            icon = Icons.Filled.Chat,
            title = "WhatsApp bill sharing",
            subtitle = "Ask the customer's number after payment and open WhatsApp with the bill",
            checked = uiState.value.whatsappBillEnabled,
            onCheckedChange = { viewModel.setWhatsappBillEnabled(it) },
        )
        // Reading uiState.value here makes this branch recompose when sharing is toggled. Turning
        // it off removes the rows below but does not reset autoSendPurchasePdf or
        // whatsappCountryCode.
        if (uiState.value.whatsappBillEnabled) {
            // Attach-PDF-and-press-Send automation toggle; the whole row toggles it.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { viewModel.setAutoSendPurchasePdf(!uiState.value.autoSendPurchasePdf) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox passes its new value to the same setter that the row click uses.
                Checkbox(
                    checked = uiState.value.autoSendPurchasePdf,
                    onCheckedChange = { viewModel.setAutoSendPurchasePdf(it) },
                    colors = CheckboxDefaults.colors(checkedColor = primaryMaroon),
                )
                Column(modifier = Modifier) {
                    Text("Send automatically", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Attaches the PDF and presses Send in WhatsApp for you",
                        fontSize = 11.sp,
                        color = Color.Gray,
                    )
                }
            }
            // Every keystroke is sent to setWhatsappCountryCode as it is. The field then shows
            // whatever the state holds, so typing "5" after "+6" sends "+65".
            OutlinedTextField(
                value = uiState.value.whatsappCountryCode,
                onValueChange = { viewModel.setWhatsappCountryCode(it) },
                label = { Text("Default number prefix (e.g. +6, +60, +65)") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon),
                modifier = Modifier.width(320.dp),
            )
        }
    }
}
