/*
 * Row text for the shortcut help dialog's Close label, given in three languages to
 * shortcutHelpDialogTr.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zennero.app.ui.components.Text

@Composable
internal fun RowScope.ShortcutHelpCloseText(lang: String) {
    Text(shortcutHelpDialogTr(lang, "Close", "إغلاق", "বন্ধ"))
}
