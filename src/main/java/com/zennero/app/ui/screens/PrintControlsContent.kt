/*
 * Supplies the icon, gap and label inside a print button's row, switching all three sizes on a
 * single flag.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text

// Print icon and label of the print button; smaller and shorter when printUp.
@Composable
fun RowScope.PrintControlsContent(printUp: Boolean) {
    // The icon has no content description, so the label text is what names the button.
    Icon(Icons.Default.Print,
        null, modifier = Modifier.size(if (printUp) 16.dp else 18.dp))
    Spacer(Modifier.width(if (printUp) 4.dp else 6.dp))
    val printText = if (printUp) "Print" else "Print Orders Report"
    // The short label uses the larger 14sp font and the long one 12sp, so only the icon and the
    // gap get smaller with printUp.
    Text(printText, fontSize = (if (printUp) 14 else 12).sp,
        fontWeight = FontWeight.Bold)
}
