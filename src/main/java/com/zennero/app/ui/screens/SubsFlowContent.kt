/*
 * Draws each entry of subs as a rounded chip in a FlowRow, with a bold label and a red cross that
 * removes that entry when tapped. Since subs is a SnapshotStateList, a removal recomposes this
 * content and the chip disappears.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon

private class SubsFlowContent(private val subs: SnapshotStateList<String>) :
    @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Chips follow list order, one per element; an empty list draws nothing.
        subs.forEach { s ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(PrimaryMaroon.copy(alpha = 0.1f))
                    .padding(start = 12.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(s, fontSize = 12.sp, color = PrimaryMaroon, fontWeight = FontWeight.Bold)
                // Keyed on s, so a chip keeps its click lambda while its label stays the same. The
                // trailing Unit drops remove's Boolean to fit clickable's () -> Unit. remove drops
                // only the first equal string, so duplicates go one per tap.
                val removeSub = remember(s) { { subs.remove(s); Unit } }
                // Because padding comes after clickable, the tappable area includes the four-dp
                // horizontal padding around the cross.
                Text(
                    text = "✕",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFFB91C1C),
                    modifier = Modifier
                        .clickable(onClick = removeSub)
                        .padding(horizontal = 4.dp),
                )
            }
        }
    }
}

/** The sub-category chips of the category dialog. */
@Composable
internal fun FlowRowScope.AddNewFoodCategorySubChips(subs: SnapshotStateList<String>) = SubsFlowContent(subs)(this)
