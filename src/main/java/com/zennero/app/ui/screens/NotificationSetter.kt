/*
 * Callback that replaces the current notification text with each message passed.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

internal class NotificationSetter(
    private val notificationMsg: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        notificationMsg.value = it
    }
}
