package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zennero.app.model.InvoiceDesign
import com.zennero.app.ui.theme.primaryMaroon

/** Label of the copy button; built-in designs can only be customized through a copy. */
internal class SelectedDesignLabel(
    private val selected: InvoiceDesign,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // Built-in designs are read-only, so a copy is their only route to customization; for user
        // designs the same button simply duplicates.
        Text(
            text = if (selected.builtIn) "Customize this design" else "Duplicate",
            color = primaryMaroon,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
