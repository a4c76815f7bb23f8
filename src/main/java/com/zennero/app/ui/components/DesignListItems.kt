/*
 * Draws one clickable card per invoice design in a flow row and highlights the card whose id
 * equals the selected design's id. Tapping a card calls viewModel.selectInvoiceDesign with that
 * card's id. The card keeps no local selection state, so the highlight moves only when the caller
 * supplies a new `selected`. If no id matches, no card is highlighted. If several designs share
 * the selected id, all of them are highlighted.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.InvoiceDesign
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.surfaceSoft
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel

/** One selectable card per invoice design; tapping a card makes it the active design. */
@OptIn(ExperimentalLayoutApi::class)
internal class DesignListItems(
    private val designs: List<InvoiceDesign>,
    private val selected: InvoiceDesign,
    private val viewModel: PosViewModel,
) {
    @Composable
    operator fun invoke(
        scope: FlowRowScope,
    ) {
        // Cards follow the order of `designs`, and an empty list draws nothing.
        for (design in designs) {
            // Matching by id rather than by full equality keeps the card highlighted even when the
            // selected instance has edited fields.
            val isSelected = design.id == selected.id
            // Modifier order matters here. Clip comes before background so the tint stays inside
            // the rounded corners. Clickable comes before padding so the padded area is also part
            // of the touch target.
            Column(
                modifier = Modifier
                    .widthIn(min = 132.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (isSelected) {
                            // The selected card gets a faint tint of the accent colour at 10%
                            // alpha.
                            primaryMaroon.copy(alpha = 0.10f)
                        } else {
                            surfaceSoft
                        },
                    )
                    .border(
                        width = if (isSelected) 2.dp else 1.dp,
                        color = if (isSelected) primaryMaroon else borderLight,
                        shape = RoundedCornerShape(12.dp),
                    )
                    .clickable {
                        // The tap changes nothing locally; the card restyles only after
                        // recomposition with the new selection.
                        viewModel.selectInvoiceDesign(design.id)
                    }
                    .padding(
                        horizontal = 14.dp,
                        vertical = 10.dp,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = design.name,
                    color = if (isSelected) primaryMaroon else textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The subtitle joins origin and status. For example, a selected built-in design
                // reads "Ready design  ✓ In use", and an unselected user design reads just "My
                // design".
                Text(
                    text = (if (design.builtIn) "Ready design" else "My design") + if (isSelected) "  ✓ In use" else "",
                    color = if (isSelected) primaryMaroon else textSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
