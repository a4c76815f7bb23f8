/*
 * Renders one rounded chip per branch in a flow row, labelled with the branch name and how many
 * tables in the UI state carry that branch id. The caller owns the selection: a chip is
 * highlighted when its id equals tableBranchId, and tapping it writes its id there, so anything
 * reading that state follows the chip.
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
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.viewmodel.PosUiState

// Branch selector chips, each showing the branch's table count.
@Composable
private fun FlowRowScope.BranchChoiceChips(
    branchChoices: List<Pair<String, String>>,
    tableBranchId: MutableState<String>,
    uiState: State<PosUiState>,
) {
    for ((branchId, branchName) in branchChoices) {
        // Selection is plain id equality, so if the stored id matches no branch in the list, no
        // chip is highlighted.
        val selected = branchId == tableBranchId.value
        // Each chip scans the whole table list, so three branches over 40 tables means three
        // passes, and a branch with no tables shows "(0)".
        val count = uiState.value.tables.count { it.branchId == branchId }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (selected) primaryMaroon else cardSurface)
                .border(1.dp, if (selected) primaryMaroon else borderLight, RoundedCornerShape(50))
                .clickable { tableBranchId.value = branchId }
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) {
            Text(
                "$branchName ($count)",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = if (selected) Color.White else textPrimary,
            )
        }
    }
}
