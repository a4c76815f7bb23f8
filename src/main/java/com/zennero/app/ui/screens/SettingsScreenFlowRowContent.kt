/*
 * Draws a header row for a table list: a titled count, QR print and save buttons when tables
 * exist, a bulk-add button and an add-table button. The caller passes in shared mutable states for
 * the chosen branch, the notification text and the dialog flag. The buttons write to these states
 * and call the view model. The branch id is read only when a button is clicked.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

import kotlin.Pair

private class SettingsScreenFlowRowContent(
    val branchChoices: List<Pair<String, String>>,
    val branchLabel: String,
    val tablesList: List<RestaurantTable>,
    val viewModel: PosViewModel,
    val tableBranchId: MutableState<String>,
    val notificationMsg: MutableState<String>,
    val isAddTableDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(FlowRowScope: FlowRowScope) {
        // With more than one branch choice, the title names the branch, such as "Main – Tables
        // (4)". Otherwise it shows the generic dining-tables title with the same count.
        Text(
            text = if (branchChoices.size > 1) "$branchLabel – Tables (${tablesList.size})"
            else "Restaurant Dining Tables (${tablesList.size})",
            modifier = Modifier.padding(top = 8.dp, end = 16.dp),
            fontWeight = FontWeight.Bold, fontSize = 16.sp
        )
        // With an empty list, neither QR button is drawn.
        if (tablesList.isNotEmpty()) {
            // Both QR buttons call ensureQrId first, then pass the whole current list to the view
            // model.
            OutlinedButton(
                onClick = { viewModel.ensureQrId(); viewModel.printTableQrCards(tablesList) },
                shape = RoundedCornerShape(8.dp)
            ) { Text("Print QR") }
            OutlinedButton(
                onClick = { viewModel.ensureQrId(); viewModel.downloadTableQrCards(tablesList) },
                shape = RoundedCornerShape(8.dp)
            ) { Text("Save QR PNG") }
        }
        // Adds exactly ten tables to the branch id held at click time, and reports them under the
        // label from this composition.
        OutlinedButton(
            onClick = { viewModel.addBulkTables(10, tableBranchId.value); notificationMsg.value = "10 tables added to $branchLabel." },
            shape = RoundedCornerShape(8.dp)
        ) { Text("+ 10") }
        // This button only sets the dialog flag.
        Button(
            onClick = { isAddTableDialogOpen.value = true },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
        ) { Text("Add Table") }
    }

}
