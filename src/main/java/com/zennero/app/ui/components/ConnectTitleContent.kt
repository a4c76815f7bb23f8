/*
 * Shows a bold 16sp heading naming the found camera's maker and IP address.
 */
package com.zennero.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zennero.app.data.FoundCamera

/**
 * The "Connect <maker> · <ip>" heading.
 */
@Composable
internal fun ConnectTitleContent(
    fc: FoundCamera,
) {
    Text(
        text = "Connect " + fc.maker + " · " + fc.ip,
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
    )
}
