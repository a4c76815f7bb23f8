/*
 * Renders the USB scan dialog's close button in the primary maroon color; clicking it sets
 * isUsbScanDialogOpen to false.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zennero.app.ui.theme.PrimaryMaroon

// Button that closes the USB scan dialog.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun UsbScanDialogCloseButton(
    isUsbScanDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The click handler is remembered once and only writes false, so repeated clicks leave the
    // state unchanged.
    Button(
        onClick = remember {
            { isUsbScanDialogOpen.value = false }
        },
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
        content = ComposableSingletonsAuxiliaryScreensKt.lambda101
    )
}
