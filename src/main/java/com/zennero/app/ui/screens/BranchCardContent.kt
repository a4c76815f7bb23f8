/*
 * Renders one branch as a row showing an icon, the branch name and login ID, a summary line, and
 * edit and delete buttons. The caller supplies the branch's orders and paid total, while the staff
 * count is worked out here from the shared UI state. Editing writes to two caller-owned states:
 * the branch goes into editingBranch first, then the dialog flag is raised. Deleting passes the
 * branch id straight to the view model.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Branch
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

internal class BranchCardContent(
    private val branch: Branch,
    private val viewModel: PosViewModel,
    private val branchOrders: List<OrderRecord>,
    private val paidTotal: Double,
    private val uiState: State<PosUiState>,
    private val editingBranch: MutableState<Branch?>,
    private val isBranchDialogOpen: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).background(primaryMaroon.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Store, null, modifier = Modifier.size(24.dp), tint = primaryMaroon)
            }
            Spacer(Modifier.width(12.dp))
            // The weight of 1f gives the text column all remaining width, which keeps the two icon
            // buttons at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(branch.name, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Text("Login ID: ${branch.loginId}", color = textSecondary, fontSize = 12.sp)
                // Reading uiState.value during composition recomputes the count whenever the staff
                // list changes. It counts members whose branchId equals this branch's id, so it
                // shows 0 when none match.
                val staffCount = uiState.value.staffMembers.count { it.branchId == branch.id }
                // "%,.3f" adds thousands grouping and exactly three decimals, so 12345.5 prints as
                // "12,345.500". Locale.ENGLISH keeps a dot decimal and comma grouping whatever the
                // device locale.
                Text("$staffCount users • ${branchOrders.size} orders • OMR ${"%,.3f".format(Locale.ENGLISH, paidTotal)} sales", color = Color(0xFF94A3B8), fontSize = 11.sp)
            }
            // The branch is stored before the dialog flag is set, so the dialog already has the
            // branch to edit when it opens.
            IconButton(onClick = { editingBranch.value = branch; isBranchDialogOpen.value = true }) {
                Icon(Icons.Default.Edit, null, tint = primaryMaroon, modifier = Modifier.size(20.dp))
            }
            IconButton(onClick = { viewModel.deleteBranch(branch.id) }) {
                Icon(Icons.Default.Delete, null, tint = Color(0xFFD32F2F), modifier = Modifier.size(20.dp))
            }
        }
    }
}
