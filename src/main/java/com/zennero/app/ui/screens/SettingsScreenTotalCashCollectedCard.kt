/*
 * Renders a card body that presents the total cash collected, taken from the shared UI state, as
 * an OMR amount with a heading above and a caption below.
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
 * Stores the observable State rather than a number, so the displayed total always comes from the
 * latest state value.
 */
internal class SettingsScreenTotalCashCollectedCard(private val uiState: State<PosUiState>) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("\ud83d\udce5 Total Cash Collected", color = Color(0xFF0369A1), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            // This read happens inside the composable, so Compose tracks it and recomposes the
            // card when totalCashCollected changes.
            val totalCashCollected = uiState.value.totalCashCollected
            // Three-decimal formatting under Locale.ENGLISH avoids a comma decimal mark on other
            // locales, e.g. 150.25 is shown as OMR 150.250 and 0.0005 rounds to OMR 0.001.
            Text("OMR ${String.format(Locale.ENGLISH, "%.3f", totalCashCollected)}", color = Color(0xFF0284C7), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(2.dp))
            Text("From cash orders & sales", color = Color(0xFF0369A1), fontSize = 11.sp)
        }
    }
}
