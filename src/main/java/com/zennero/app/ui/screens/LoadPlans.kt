/*
 * Suspending wrapper that forwards plan loading to the view model.
 */
package com.zennero.app.ui.screens

import com.zennero.app.viewmodel.PosViewModel

private suspend fun loadPlans(viewModel: PosViewModel) {
    viewModel.loadPlans()
}
