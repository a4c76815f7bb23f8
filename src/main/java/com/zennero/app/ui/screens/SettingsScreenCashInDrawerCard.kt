/*
 * Renders a card body that reads the net cash-in-drawer amount from the shared UI state and shows
 * it under a heading as an OMR figure, with a caption beneath.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosUiState
import java.util.Locale

/**
 * Keeps the State holder, not a copied value, so every composition reads the current amount.
 */
internal class SettingsScreenCashInDrawerCard(private val uiState: State<PosUiState>) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("\ud83d\udcb5 Net Cash in Drawer", color = Color(0xFF166534), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            // Reading value inside the composable subscribes this card to the state, so it
            // recomposes when the amount changes.
            val cashInDrawer = uiState.value.cashInDrawer
            // Locale.ENGLISH fixes a dot separator on any device, and %.3f gives three decimals,
            // e.g. 12.5 shows as OMR 12.500 and 3.14159 as OMR 3.142.
            Text("OMR ${String.format(Locale.ENGLISH, "%.3f", cashInDrawer)}", color = Color(0xFF15803D), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(modifier = Modifier.height(2.dp))
            Text("Available cash balance in shop", color = Color(0xFF166534), fontSize = 11.sp)
        }
    }
}
