/*
 * Renders the form of a staff add/edit dialog as one scrolling column that reads and writes every
 * value straight through the MutableState holders passed in, so the caller owns all state and
 * reads it back on confirm. PIN and terminal-number input is cleaned on every keystroke, while
 * branch and role are single-choice radio groups. The terminal checkbox appears only when
 * canSendToTerminal is true, and the branch picker only when branches is non-empty. When they are
 * hidden, the caller's values for those states stay as they were. The error text is only displayed
 * here; setting and clearing it is left to the caller.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.Branch
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

/**
 * The scrollable fields of an add/edit-staff dialog: name / phone / pin /
 * terminal-id / machine-push checkbox / works-in branches / role, followed
 * by the error line when there is one.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun StaffDialogContent(
    canSendToTerminal: Boolean,
    branches: List<Branch>,
    name: MutableState<String>,
    phone: MutableState<String>,
    pin: MutableState<String>,
    showPin: MutableState<Boolean>,
    terminalNo: MutableState<String>,
    sendToTerminal: MutableState<Boolean>,
    branchId: MutableState<String>,
    role: MutableState<StaffRole>,
    error: MutableState<String?>,
) {
    // verticalScroll keeps the whole form reachable when the dialog is shorter than its content,
    // and spacedBy puts a 10.dp gap between each child.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Name and phone are stored exactly as typed, with no trimming or filtering here.
        OutlinedTextField(
            name.value,
            { name.value = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            phone.value,
            { phone.value = it },
            label = { Text("Phone") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Non-digits are dropped before truncating, so pasting "12a345" gives "1234". The field
        // can still hold fewer than four digits, so any exact-length check falls to whoever reads
        // pin.
        OutlinedTextField(
            value = pin.value,
            onValueChange = { pin.value = it.filter { c -> c.isDigit() }.take(4) },
            label = { Text("PIN (4 digits)") },
            trailingIcon = {
                TextButton(onClick = { showPin.value = !showPin.value }) {
                    // Toggling showPin only swaps the visualTransformation between masked and
                    // plain. The stored pin string is the same either way.
                    Text(if (showPin.value) "Hide" else "Show")
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = if (showPin.value) VisualTransformation.None else PasswordVisualTransformation(),
        )
        // Same filter-then-cap approach with a nine-digit limit: "00 123-4567890" becomes
        // "001234567890" and then "001234567". Leading zeros survive because the value stays a
        // String, and an empty value is allowed.
        OutlinedTextField(
            value = terminalNo.value,
            onValueChange = { terminalNo.value = it.filter { c -> c.isDigit() }.take(9) },
            label = { Text("Fingerprint / face terminal no. (optional, up to 9 digits)") },
            supportingText = { Text("Leave empty if the staff member does not use the machine") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // When pushing to the terminal is not allowed, the row is omitted and sendToTerminal keeps
        // whatever value the caller gave it.
        if (canSendToTerminal) {
            // The whole row is clickable so tapping the label also toggles. clip comes before
            // clickable so the ripple follows the rounded corners.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { sendToTerminal.value = !sendToTerminal.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox sets the new value and the row click flips it. Both write the same
                // state, so they stay in sync.
                Checkbox(
                    checked = sendToTerminal.value,
                    onCheckedChange = { sendToTerminal.value = it },
                )
                Text(
                    "Send name and number to the fingerprint machine automatically (then take the finger / face on the machine)",
                    fontSize = 12.sp,
                )
            }
        }
        // With no branches, neither the header nor the picker is drawn, and branchId is left as
        // the caller set it.
        if (branches.isNotEmpty()) {
            Text("Works in", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each branch is marked selected by comparing branchId with its id. If branchId
                // matches no branch, for example when it is empty, no button appears selected.
                branches.forEach { branch ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { branchId.value = branch.id }
                            .padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button and its surrounding row both assign the same id, so a
                        // tap on either one selects the branch.
                        RadioButton(
                            selected = branchId.value == branch.id,
                            onClick = { branchId.value = branch.id },
                            colors = RadioButtonDefaults.colors(selectedColor = primaryMaroon),
                        )
                        Text(branch.name, fontSize = 11.sp)
                    }
                }
            }
        }
        Text("Role", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        // One row is drawn per StaffRole entry, in declaration order. Because role is a non-null
        // StaffRole, exactly one role is always shown selected.
        StaffRole.entries.forEach { r ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { role.value = r }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = role.value == r,
                    onClick = { role.value = r },
                    colors = RadioButtonDefaults.colors(selectedColor = primaryMaroon),
                )
                // The role's label and its grey description are stacked to the right of its radio
                // button.
                Column {
                    Text(r.label, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(r.description, fontSize = 11.sp, color = Color.Gray)
                }
            }
        }
        // Shown only while there is a validation error.
        error.value?.let { Text(it, color = Color(0xFFDC2626), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
    }
}
