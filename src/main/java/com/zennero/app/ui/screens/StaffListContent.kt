/*
 * Renders the staff roster from the current UI state: a fixed first row for the admin or branch
 * login, then one row per staff member. On a branch device the list is limited to that branch.
 * Edit stores the chosen member in the shared editingStaff state before opening the dialog, so the
 * dialog finds its target there. Delete goes straight to the view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Perm
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Staff tab — a role-tagged roster with manage actions, managed from the
 *  Add/Edit dialog. A branch admin sees only their own branch's users. */
@Composable
internal fun StaffListContent(
    uiState: State<PosUiState>,
    viewModel: PosViewModel,
    editingStaff: MutableState<StaffMember?>,
    isStaffDialogOpen: MutableState<Boolean>
) {
    // Reading uiState.value here makes this composable recompose whenever the UI state changes.
    val state = uiState.value
    // First row is the store admin; a branch device shows its branch login instead.
    StaffRow(
        if (state.isBranchDevice) state.branchName else "Store Admin",
        if (state.isBranchDevice) state.branchLoginId else state.savedEmail,
        role = if (state.isBranchDevice) "Branch" else "Owner",
        roleColor = Color(0xFF0F172A),
        description = if (state.isBranchDevice) "Branch login and manager PIN"
        else "Full access • PIN is set in Restaurant Profile"
    )
    // Branch admins manage/see only their branch; HQ / owner sees everyone.
    val members = if (state.isBranchDevice) {
        state.staffMembers.filter { it.branchId == state.branchId }
    } else {
        state.staffMembers
    }
    // The hint checks only the filtered list, so a branch device whose staff all belong to other
    // branches still shows it under the admin row.
    if (members.isEmpty()) {
        Text("No users added yet. Tap Add User to create a waiter, cashier or manager.", color = Color.Gray, fontSize = 12.sp)
    }
    members.forEach { staff ->
        // Show which outlet the staff belongs to.
        val br = state.branches.firstOrNull { it.id == staff.branchId }
        // The contact joins phone and branch: phone "555" in branch "Main" gives "555  •  Main",
        // and an unmatched branchId shows the phone alone. A null perms list counts as 0 allowed.
        StaffRow(
            name = staff.name,
            contact = staff.phone + (br?.let { "  •  ${it.name}" } ?: ""),
            role = staff.role.label,
            roleColor = when (staff.role) {
                // This when has no else branch, so each StaffRole value needs its own colour here.
                StaffRole.MANAGER -> PrimaryMaroon
                StaffRole.CASHIER -> Color(0xFF0284C7)
                StaffRole.WAITER -> Color(0xFF15803D)
                StaffRole.KITCHEN -> Color(0xFFB45309)
            },
            description = if (staff.isCustom)
                "Custom permissions: ${staff.perms?.size ?: 0} of ${Perm.entries.size} allowed"
            else staff.role.description,
            onEdit = { editingStaff.value = staff; isStaffDialogOpen.value = true },
            onDelete = { viewModel.deleteStaff(staff.id) }
        )
    }
}

/** One roster row: name, contact and description, the role tag, and edit/delete when given. */
@Composable
private fun StaffRow(
    name: String,
    contact: String,
    role: String,
    roleColor: Color,
    description: String,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFF8FAFC), RoundedCornerShape(10.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(name, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(contact, color = Color.Gray, fontSize = 12.sp)
            Text(description, color = Color(0xFF94A3B8), fontSize = 11.sp)
        }
        Text(
            role, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.background(roleColor, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp)
        )
        Spacer(Modifier.width(6.dp))
        if (onEdit != null) IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Edit $name", tint = PrimaryMaroon) }
        if (onDelete != null) IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete $name", tint = Color(0xFFD32F2F)) }
    }
}
