/*
 * Wraps the view model's loadPlans call in a suspend lambda with a CoroutineScope receiver.
 */
package com.zennero.app.ui.screens

import com.zennero.app.viewmodel.PosViewModel

import kotlinx.coroutines.CoroutineScope

public fun AuxiliaryScreensLoadPlansAction(viewModel: PosViewModel): suspend CoroutineScope.() -> Unit = {
  viewModel.loadPlans()
}
