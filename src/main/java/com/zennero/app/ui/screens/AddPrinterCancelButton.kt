/*
 * Shows a Cancel text button that closes the add-printer dialog by setting the caller's shared
 * open flag to false.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zennero.app.ui.components.Text

@Composable
internal fun AddPrinterCancelButton(
    isAddPrinterDialogOpen: MutableState<Boolean>,
) {
    TextButton(
        onClick = { isAddPrinterDialogOpen.value = false },
    ) { Text("Cancel") }
}
