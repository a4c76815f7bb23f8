/*
 * Wraps MobileOrderContent as a callable object that passes the view model and modifier through
 * unchanged on each composition.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.zennero.app.viewmodel.PosViewModel

internal class MobileOrderScreenBody(private val viewModel: PosViewModel, private val modifier: Modifier) {
    @Composable
    operator fun invoke() {
        MobileOrderContent(viewModel, modifier)
    }
}
