/*
 * Lays out the authentication form in a padded, centered column and picks its content from the
 * auth mode held in the shared UI state. The short flag tightens the column for cramped layouts.
 * The view model and language go to whichever content is chosen.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.model.AuthMode
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun ColumnScope.AuthFormBlock(
    short: Boolean,
    viewModel: PosViewModel,
    lang: String,
    uiState: State<PosUiState>
) {
    Column(
        modifier = Modifier.padding(horizontal = 28.dp, vertical = if (short) 12.dp else 26.dp),
        verticalArrangement = Arrangement.spacedBy(if (short) 8.dp else 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Reading authMode here makes the column swap content whenever the mode changes. Only the
        // PIN screen also gets the current PIN input.
        when (uiState.value.authMode) {
            AuthMode.LOGIN_PIN -> PinLoginContent(viewModel, uiState.value.pinInput, lang)
            AuthMode.LOGIN_PASSWORD -> PasswordLoginContent(viewModel, lang)
            AuthMode.REGISTER -> RegisterContent(viewModel, lang)
            AuthMode.FORGOT_PASSWORD -> ForgotPasswordContent(viewModel, lang)
            AuthMode.SETUP_WIZARD -> SetupWizardContent(viewModel, lang)
        }
    }
}
