/*
 * Composable entry point that renders DashboardContent with the given view model and modifier.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun DashboardScreenBody(
    viewModel: PosViewModel,
    modifier: Modifier
) {
    DashboardContent(viewModel, modifier)
}
