/*
 * A click action that writes this customer's id into the shared openId state.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState

import com.zennero.app.data.Customer

internal class CustomerOpenAction(
    private val customer: Customer,
    private val openId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openId.value = customer.id
    }
}
