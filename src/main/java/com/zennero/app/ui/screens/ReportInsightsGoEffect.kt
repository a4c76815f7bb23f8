/*
 * Sets the given flag to true and does no suspending work itself.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun ReportInsightsGoEffect(goState: MutableState<Boolean>) {
    goState.value = true
}
