/*
 * Draws the inside of the settings save button as an icon, a gap and a label whose language
 * follows the current UI state.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosUiState

/**
 * Content of the settings "Save Changes" button: Save icon, 6dp spacer and
 * the localized bold label.
 */
class SaveChangesButtonContent(
    private val uiState: State<PosUiState>,
) {
    /**
     * The RowScope receiver means Content can only be called inside a row-scoped lambda such as a
     * button's content slot.
     */
    @Composable
    fun RowScope.Content() {
        // The null content description leaves the icon without its own accessibility label, so the
        // text beside it carries the meaning.
        Icon(Icons.Filled.Save, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // Reading uiState.value during composition makes the label recompose whenever
        // currentLanguage changes.
        Text(Localization.get("Save Changes", uiState.value.currentLanguage), fontWeight = FontWeight.Bold)
    }
}
