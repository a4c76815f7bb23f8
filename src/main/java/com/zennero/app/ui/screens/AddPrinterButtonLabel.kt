/*
 * Draws an 11 sp label inside a row scope, showing "Added" when alreadyAdded is true and "Add
 * Printer" otherwise.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text

class AddPrinterButtonLabel(
    private val alreadyAdded: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (alreadyAdded) "Added" else "Add Printer",
            fontSize = 11.sp
        )
    }
}
