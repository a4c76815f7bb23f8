/*
 * Renders a card body that shows the owner's total cash withdrawals from the shared UI state as an
 * OMR amount, between a heading and a caption.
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
 * The card takes the State holder itself, so the amount is looked up again on each composition
 * instead of being fixed at construction.
 */
internal class SettingsScreenOwnerWithdrawalsCard(private val uiState: State<PosUiState>) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("\ud83d\udcb8 Owner Cash Withdrawals", color = Color(0xFF991B1B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            // Because value is read during composition, any change to totalCashWithdrawn in the
            // state makes this card redraw.
            val totalCashWithdrawn = uiState.value.totalCashWithdrawn
            // Formats with three decimal places and an English-locale dot, so 40 becomes OMR
            // 40.000 and 2.71828 rounds to OMR 2.718.
            Text("OMR ${String.format(Locale.ENGLISH, "%.3f", totalCashWithdrawn)}", color = Color(0xFFDC2626), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(2.dp))
            Text("Total withdrawn by owner", color = Color(0xFF991B1B), fontSize = 11.sp)
        }
    }
}
