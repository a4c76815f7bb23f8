/*
 * A no-argument action that raises one cart line's quantity by calling updateCartQuantity with a
 * delta of 1.
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.OrderItem
import com.zennero.app.viewmodel.PosViewModel

private class IncreaseLineAction(private val viewModel: PosViewModel, private val line: OrderItem) : () -> Unit {
    override fun invoke() {
        viewModel.updateCartQuantity(line, 1)
    }
}
