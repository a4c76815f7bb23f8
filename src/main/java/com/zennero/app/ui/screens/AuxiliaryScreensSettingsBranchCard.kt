/*
 * Builds the composable content for one branch row inside a ColumnScope. The row has an icon
 * badge, a text column and edit and delete buttons. The caller supplies the branch's orders and
 * paid total. The user count is read from the UI state when the content composes. Editing goes
 * through two shared states: the branch being edited and the dialog-open flag. Deleting calls the
 * view model right away with the branch id.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.zennero.app.data.Branch
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

import java.util.Locale

// Card content for one branch in the settings list: icon, details and edit/delete actions.
internal fun AuxiliaryScreensSettingsBranchCard(
    branch: Branch,
    viewModel: PosViewModel,
    branchOrders: kotlin.collections.List<OrderRecord>,
    paidTotal: Double,
    uiState: State<PosUiState>,
    editingBranch: MutableState<Branch?>,
    isBranchDialogOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The box is clipped before its background is drawn, so the faint tint fills only the 12dp
      // rounded shape.
      Box(
        modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).background(primaryMaroon.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center,
      ) {
        Icon(imageVector = Icons.Default.Store, contentDescription = null, tint = primaryMaroon, modifier = Modifier.size(24.dp))
      }
      Spacer(modifier = Modifier.width(12.dp))
      // Weight 1 lets this column take all the width the fixed-size parts leave, which pushes both
      // buttons to the end of the row.
      Column(modifier = Modifier.weight(1.0f,)) {
        Text(text = branch.name, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp,)
        Text(text = "Login ID: ${branch.loginId}", color = textSecondary, fontSize = 12.sp,)
        // Counts the staff whose branchId equals this branch's id, giving zero when none match.
        // Reading uiState.value here makes the count update when the staff list changes.
        val branchUsers = uiState.value.staffMembers.count({ it.branchId == branch.id })
        // The ",.3f" pattern gives grouping and three decimals, so 1234.5 becomes "1,234.500".
        // Locale.ENGLISH keeps the comma and dot the same on every device.
        Text(text = "$branchUsers users • ${branchOrders.size} orders • OMR ${"%,.3f".format(Locale.ENGLISH, paidTotal,)} sales", color = Color(0xFF94A3B8), fontSize = 11.sp,)
      }
      // The branch is stored before the flag opens the dialog, so the dialog has the right branch
      // as soon as it shows.
      IconButton(onClick = { editingBranch.value = branch; isBranchDialogOpen.value = true }
      ) {
        Icon(imageVector = Icons.Default.Edit, contentDescription = null, tint = primaryMaroon,)
      }
      // Deletion is keyed only by the branch id and needs no other state from this card.
      IconButton(onClick = { viewModel.deleteBranch(branch.id,) }
      ) {
        Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = elegantErrorColor,)
      }
    }
}
