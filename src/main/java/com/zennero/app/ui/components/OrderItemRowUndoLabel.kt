package com.zennero.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Label of the undo text button shown for a returned item in [OrderItemRow]. */
internal class OrderItemRowUndoLabel(
    private val returnRed: Color,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
                                    // The colour is passed in from the row, so this label uses the
                                    // same red the row uses for the returned item.
                                    Text("Undo", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = returnRed)
    }
}
