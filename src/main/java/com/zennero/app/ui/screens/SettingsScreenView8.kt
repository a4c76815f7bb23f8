package com.zennero.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Only closes the dialog; nothing entered in it is saved or cleared here.
 */
@Composable
private fun SettingsScreenView8(
    isAddPrinterDialogOpen: MutableState<Boolean>,
) {
    TextButton(
        onClick = { isAddPrinterDialogOpen.value = false },
        content = `ComposableSingletons$AuxiliaryScreensKt`.`lambda-91`,
    )
}
