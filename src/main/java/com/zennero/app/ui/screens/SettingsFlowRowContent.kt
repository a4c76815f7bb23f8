/*
 * Renders two settings controls into a flow row: a single-line text field for the boss WhatsApp
 * number and a checkbox row for automatic purchase PDF sending. Displayed values come from the
 * current UI state, and every edit goes straight to a view model setter. The controls hold no
 * state of their own.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * Being an extension on FlowRowScope, this can only be called inside a FlowRow, and the opt-in
 * covers that experimental scope.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SettingsFlowRowContent(
    viewModel: PosViewModel,
    uiState: State<PosUiState>
) {
    // Reading uiState.value here subscribes this composable to state changes, so each
    // recomposition shows the latest values.
    val ui = uiState.value
    val bossWhatsapp = ui.bossWhatsapp
    val autoSendPurchasePdf = ui.autoSendPurchasePdf
    // The field shows only what the view model stores, so typed text appears after setBossWhatsapp
    // updates the state. Width is capped at 300 dp but shrinks in narrower rows.
    OutlinedTextField(
        value = bossWhatsapp,
        onValueChange = { viewModel.setBossWhatsapp(it) },
        label = { Text("Boss WhatsApp") },
        modifier = Modifier.widthIn(max = 300.dp).fillMaxWidth(),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = primaryMaroon
        )
    )
    // Tapping anywhere on the row toggles auto-send, based on the state at click time.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable { viewModel.setAutoSendPurchasePdf(!uiState.value.autoSendPurchasePdf) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox passes its new value to the same setter that the row click negates, so both
        // paths change one flag.
        Checkbox(
            checked = autoSendPurchasePdf,
            onCheckedChange = { viewModel.setAutoSendPurchasePdf(it) },
            colors = CheckboxDefaults.colors(checkedColor = primaryMaroon)
        )
        Column {
            Text("Send automatically", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                "Attaches the PDF and presses Send in WhatsApp for you",
                fontSize = 11.sp,
                color = Color.Gray
            )
        }
    }
}
