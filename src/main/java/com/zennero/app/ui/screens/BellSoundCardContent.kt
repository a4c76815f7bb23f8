/*
 * Adds bell-sound controls to a caller's flow row: pick a custom sound, ring the bell, and go back
 * to the default. Each button only forwards its click to the view model. What the buttons show
 * depends on the view model's state as passed in through `uiState`.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroonDark
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * As a FlowRowScope extension, the buttons become direct items of the caller's row and wrap with
 * its other items. The opt-in is there because the flow layout API is marked experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.BellSoundCardContent( viewModel: PosViewModel, uiState: PosUiState) {
    // Each click lambda is remembered with `viewModel` as its key, so recomposition reuses the
    // same instance.
    Button(onClick = remember(viewModel) { { viewModel.chooseBellSound() } }, shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroonDark)) {
        Text("Add bell sound")
    }
    OutlinedButton(onClick = remember(viewModel) { { viewModel.ringBell() } }, shape = RoundedCornerShape(8.dp)) {
        Text("Ring bell")
    }
    // The remove button appears only while a custom sound path is set, and it disappears once the
    // state reports null again.
    if (uiState.bellSoundPath != null) {
        TextButton(onClick = remember(viewModel) { { viewModel.useDefaultBellSound() } }) {
            Text("Remove custom sound")
        }
    }
}
