/*
 * Shows the current authentication error message as one bold, centered line of small text that
 * spans the full width of the enclosing column.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosUiState

@Composable
internal fun ColumnScope.AuthErrorBlock(uiState: State<PosUiState>) {
    Text(
        uiState.value.authErrorMessage!!,
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        color = Color(0xFFDC2626),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
