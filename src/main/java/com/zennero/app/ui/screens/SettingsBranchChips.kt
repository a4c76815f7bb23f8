/*
 * Draws one pill-shaped, clickable chip for each branch pair inside a flow row, labeled with the
 * branch name and its table count from the UI state. Tapping a chip writes its id into the shared
 * tableBranchId state. That both highlights the chip, since a chip is drawn as selected only when
 * its id equals the state value, and tells the caller which branch is chosen.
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
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.viewmodel.PosUiState

@Composable
internal fun FlowRowScope.SettingsBranchChips(
    branchChoices: List<Pair<String, String>>,
    tableBranchId: MutableState<String>,
    uiState: State<PosUiState>
) {
    branchChoices.forEach { (id, name) ->
        val sel = id == tableBranchId.value
        // The whole table list is scanned again on each recomposition; for example, tables with
        // branch ids a, a and b give "name (2)" for id a.
        val tableCount = uiState.value.tables.count { it.branchId == id }
        // Clip comes before background so the fill follows the rounded shape, and clickable comes
        // before padding so the padded area also takes taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (sel) PrimaryMaroon else CardSurface)
                .border(
                    1.dp,
                    if (sel) PrimaryMaroon else BorderLight,
                    RoundedCornerShape(50)
                )
                .clickable { tableBranchId.value = id }
                .padding(horizontal = 14.dp, vertical = 7.dp)
        ) {
            Text(
                "$name ($tableCount)",
                color = if (sel) Color.White else TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
