/*
 * Starts creating a new staff member. It fills the shared editing state with a blank StaffMember
 * that has the WAITER role and the current branch id, then opens the staff dialog.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosUiState

internal class AddStaffButtonContent(
    private val uiState: State<PosUiState>,
    private val editingStaff: MutableState<StaffMember?>,
    private val isStaffDialogOpen: MutableState<Boolean>
) {
    @Composable
    fun Content(m: Modifier) {
        Button(
            onClick = { 
                editingStaff.value = StaffMember("", "", "", StaffRole.WAITER, "", uiState.value.branchId)
                isStaffDialogOpen.value = true 
            },
            modifier = m, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
        ) { Text("Add Staff") }
    }
}
