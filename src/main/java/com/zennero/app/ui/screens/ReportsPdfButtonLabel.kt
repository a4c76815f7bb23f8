/*
 * Draws a download icon, a gap and a bold caption inside the caller's row. When small is set, the
 * icon and gap shrink and a fixed short caption replaces the localized one.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text

@Composable
internal fun RowScope.ReportsPdfButtonLabel(
    small: Boolean,
    currentLanguage: String,
) {
    // The icon has a null contentDescription, so the caption next to it is the only text that
    // describes the button.
    Icon(
        imageVector = Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(if (small) 16.dp else 18.dp)
    )
    Spacer(Modifier.width(if (small) 4.dp else 6.dp))
    // Small uses 14sp for the short caption and the full localized text gets 13sp, so the compact
    // caption is the larger font.
    Text(
        if (small) "PDF" else Localization.get("Download PDF Report", currentLanguage),
        fontSize = (if (small) 14 else 13).sp,
        fontWeight = FontWeight.Bold
    )
}
