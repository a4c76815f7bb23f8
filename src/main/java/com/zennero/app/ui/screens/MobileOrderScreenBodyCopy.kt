/*
 * Captures a view model and modifier so that calling the object composes MobileOrderContent with
 * them, and only from composable code.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zennero.app.viewmodel.PosViewModel

class MobileOrderScreenBodyCopy(
    private val viewModel: PosViewModel,
    private val modifier: Modifier
) {
    @Composable
    operator fun invoke() {
        MobileOrderContent(viewModel, modifier)
    }
}
