/*
 * Shows one pill-shaped chip per branch filter option inside the caller's FlowRow. Tapping a chip
 * writes its value into the shared branchFilter state, and each chip whose value equals that state
 * is drawn filled and highlighted. The option list is rebuilt on every composition from the UI
 * state's branch name and the given branch list, so renamed or added branches appear without extra
 * wiring.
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

import com.zennero.app.data.Branch
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.viewmodel.PosUiState

/** Branch filter chips. */
class OrdersBranchFilterChips(
    private val uiState: State<PosUiState>?,
    private val branchList: List<Branch>,
    private val branchFilter: MutableState<String?>,
) {
    /**
     * Must be called from a FlowRowScope, so the chips wrap to new lines when the row runs out of
     * width.
     */
    @Composable
    fun FlowRowScope.Content() {
        // With no UI state or no branch name, the second chip reads just "Main: " but still
        // selects the "" value.
        val branchName = uiState?.value?.branchName ?: ""
        // null → all branches, "" → current branch, otherwise a specific branch id
        val options: List<Pair<String?, String>> =
            listOf(null to "All Branches", "" to "Main: $branchName") +
                branchList.map { it.id to it.name }
        // Selection is plain equality on String?, so null matches only "All Branches". Any branch
        // whose id equals "" or another option's value is highlighted together with that option.
        options.forEach { (value, label) ->
            val selected = branchFilter.value == value
            // Modifier order matters here: clip comes before background so the fill follows the
            // rounded shape, and clickable comes before padding so the padded area is also part of
            // the touch target.
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) primaryMaroon else cardSurface)
                    .border(1.dp, if (selected) primaryMaroon else borderLight, RoundedCornerShape(50))
            .clickable { branchFilter.value = value }
                    .padding(horizontal = 14.dp, vertical = 7.dp)
            ) { Text(label, color = if (selected) Color.White else textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
