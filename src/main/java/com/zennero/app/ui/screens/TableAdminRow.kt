/*
 * Lays out the table-management toolbar in a flow row: a heading with the table count, QR print
 * and download buttons, a bulk add button and an add-one button. It keeps no state of its own and
 * writes only to caller-owned state. Bulk add targets the branch id held in tableBranchId and
 * posts a message to notificationMsg. Add New only raises isAddTableDialogOpen so the caller can
 * show its dialog. Both QR actions call ensureQrId before passing the same tablesList to the view
 * model.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.viewmodel.PosViewModel

@Composable
internal fun FlowRowScope.TableAdminRow(
    branchChoices: List<Pair<String, String>>,
    branchLabel: String,
    tablesList: List<RestaurantTable>,
    viewModel: PosViewModel,
    tableBranchId: MutableState<String>,
    notificationMsg: MutableState<String?>,
    isAddTableDialogOpen: MutableState<Boolean>,
) {
    // The branch label appears only when more than one branch is offered; with a single branch the
    // heading falls back to a generic title. The count is the size of tablesList, so 12 tables
    // reads "(12)".
    Text(
        if (branchChoices.size > 1) "$branchLabel – Tables (${tablesList.size})"
        else "Restaurant Dining Tables (${tablesList.size})",
        modifier = Modifier.padding(top = 8.dp, end = 16.dp),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
    // The QR buttons are left out for an empty list, so print and download are never handed an
    // empty list from here.
    if (tablesList.isNotEmpty()) {
        // ensureQrId runs on every click, always before the print call.
        OutlinedButton(
            onClick = {
                viewModel.ensureQrId()
                viewModel.printTableQrCards(tablesList)
            },
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Rounded.Print, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text("Print QRs", fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        OutlinedButton(
            onClick = {
                viewModel.ensureQrId()
                viewModel.downloadTableQrCards(tablesList)
            },
            shape = RoundedCornerShape(8.dp),
        ) {
            Icon(Icons.Rounded.Download, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(4.dp))
            Text("Download QRs", fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
    // The branch id is read when the button is clicked, but branchLabel is the value captured when
    // the row was composed. The message is set right after the call, whatever that call did.
    OutlinedButton(
        onClick = {
            viewModel.addBulkTables(10, tableBranchId.value)
            notificationMsg.value = "10 tables added to $branchLabel."
        },
        shape = RoundedCornerShape(8.dp),
    ) {
        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Add 10", fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
    // This button only opens the dialog, and the actual adding happens wherever that flag is read.
    Button(
        onClick = { isAddTableDialogOpen.value = true },
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
    ) {
        Icon(Icons.Rounded.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Add New", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
