/*
 * Renders the Close button of the USB scan dialog, with a maroon container and white text. A click
 * sets isUsbScanDialogOpen to false, which closes the dialog.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

class PcPrintersCloseButton(
    private val isUsbScanDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = { isUsbScanDialogOpen.value = false },
            colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
        ) { Text("Close", color = Color.White) }

    }
}
