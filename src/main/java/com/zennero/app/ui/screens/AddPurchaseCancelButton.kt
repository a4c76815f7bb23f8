/*
 * Renders a Cancel text button for the add-purchase dialog. Clicking it only writes false to the
 * shared open flag, which closes the dialog and leaves every field state as it was.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.ui.components.Text

internal class AddPurchaseCancelButton(
    private val isAddPurchaseDialogOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                isAddPurchaseDialogOpen.value = false
            },
        ) {
            Text("Cancel")
        }
    }
}
