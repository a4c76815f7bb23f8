/*
 * Renders pill-shaped branch filter chips inside a flow row and writes the tapped chip's id into a
 * mutable state owned by the caller. The options are id and label pairs. A null id means all
 * branches, an empty string means the main store, and each branch contributes its own id. A chip
 * is highlighted when its id equals the current state value, so the highlight moves as soon as the
 * state changes and the row recomposes.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.Branch
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary

private class BranchChipsContent(
    private val branchName: String,
    private val branches: List<Branch>,
    private val storeName: String,
    private val branchFilter: MutableState<String?>
) {
    /**
     * The main-store label falls back to storeName when branchName is blank, so a branchName of "
     * " shows "Main: " followed by the store name.
     */
    @Composable
    fun FlowRowScope.Content() {
        // null selects all branches, "" selects the main store
        val options = listOf(
            null to "All Branches",
            "" to "Main: ${branchName.ifBlank { storeName }}"
        ) + branches.map { branch -> branch.id to branch.name }

        options.forEach { (id, label) ->
            val selected = branchFilter.value == id
            // Clipping comes before background and clickable so the fill and ripple stay inside
            // the rounded shape, and padding comes last so the whole padded chip is tappable.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) primaryMaroon else cardSurface)
                    .border(1.dp, if (selected) primaryMaroon else borderLight, RoundedCornerShape(50))
                    .clickable { branchFilter.value = id }
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            ) {
                // Selected chips use white text on the maroon fill, while the others use the
                // primary text colour on the card surface.
                Text(label, color = if (selected) Color.White else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
