/*
 * Supplies the label for a select-all control as row content, counting the items passed in; with
 * 12 shown items it reads "Select all shown (12)".
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

class ItemDiscountsSelectAllLabel(
    private val shown: List<com.zennero.app.model.MenuItem>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(outlinedButton: RowScope) {
        // The count is fixed when the instance is built, so a changed list needs a new instance.
        Text("Select all shown (${shown.size})", color = primaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** The label of the panel's "add all shown" button. */
@Composable
internal fun RowScope.AddAllLabel(shown: List<com.zennero.app.model.MenuItem>) = ItemDiscountsSelectAllLabel(shown)(this)
