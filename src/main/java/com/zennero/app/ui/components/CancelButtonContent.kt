/*
 * Renders a Cancel text button that sets the shared connecting camera to null and is disabled
 * while a connection attempt is in progress.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zennero.app.data.FoundCamera

/**
 * "Cancel" — clears the camera being connected.
 */
@Composable
internal fun CancelButtonContent(
    connecting: MutableState<FoundCamera?>,
    trying: MutableState<Boolean>,
) {
    TextButton(
        onClick =
            remember<() -> Unit> {
                {
                    // This is the only effect of the button, and because it is disabled while
                    // trying is true it cannot clear the camera mid-attempt.
                    connecting.value = null
                }
            },
        enabled = !(trying.value),
    ) {
        Text("Cancel")
    }
}
