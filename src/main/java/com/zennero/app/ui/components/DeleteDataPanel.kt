/*
 * Lets the user pick which store data to erase across linked devices. Five remembered states drive
 * the panel: the chosen part keys, the PIN, the confirm flag, the busy flag and the last result.
 * Tapping the red button only raises the confirm dialog, and its confirm button is built by
 * DeleteDataPanelConfirmButton from the view model and all of these states. The result state, once
 * set, is shown under the button in green or red.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosViewModel

/** The parts wipeData can clear, by the names applyDataReset reads, with their labels. */
private val dataParts = listOf(
    "orders" to "Orders & bills",
    "cash" to "Cash drawer & handovers",
    "customers" to "Customers",
    "credit" to "Customer dues & payments",
    "stock" to "Stock counts"
)

/**
 * Thin accessors so helper code can read or set these MutableState holders without knowing how
 * they are composed.
 */
internal fun readChosen(chosen: MutableState<Set<String>>): Set<String> = chosen.value
internal fun setConfirm(confirm: MutableState<Boolean>, on: Boolean) { confirm.value = on }
internal fun setResult(result: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>?) { result.value = value }

/**
 * Delete data (Settings → Delete Data): tick the parts, enter the master PIN, confirm. The wipe runs
 * through the view model on every linked device; its answer shows below the button.
 */
@Composable
fun DeleteDataPanel(model: PosViewModel) {
    // Holds keys from dataParts, never labels. Being a Set, each part appears at most once.
    val chosen = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf(false) }
    // Passed to the confirm button. While it is true, the delete button is disabled.
    val busy = remember { mutableStateOf(false) }
    // Null hides the message. The Boolean picks green for true and red for false, and the String
    // is the text shown.
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // The dialog exists only while confirm is true. Tapping outside or Cancel clears the flag, and
    // nothing else changes.
    if (confirm.value) AlertDialog(
        onDismissRequest = { setConfirm(confirm, false) },
        title = { Text("Delete the chosen data?", fontWeight = FontWeight.Bold) },
        text = { Text("It is deleted on this device and on every linked device. This cannot be undone.") },
        confirmButton = { DeleteDataPanelConfirmButton(model, confirm, busy, result, pin, chosen)() },
        dismissButton = { TextButton({ setConfirm(confirm, false) }) { Text("Cancel") } }
    )

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Delete data", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Deletes the ticked data on all devices of this store. Needs the master PIN.", color = TextSecondary, fontSize = 13.sp)
        dataParts.forEach { (key, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each toggle assigns a new Set (plus or minus the key), so the state change
                // triggers recomposition and the tick updates.
                Checkbox(
                    checked = key in readChosen(chosen),
                    onCheckedChange = { on -> chosen.value = if (on) chosen.value + key else chosen.value - key }
                )
                Text(label)
            }
        }
        // The field masks input and asks for a numeric keyboard, but it does not filter what is
        // typed.
        OutlinedTextField(
            value = pin.value, onValueChange = { pin.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Master PIN") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        // The button's enabled state depends only on busy, not on the ticked parts or the PIN. Its
        // label comes from DeleteSelectedCountLabel, which reads the chosen set.
        Button(
            onClick = { setConfirm(confirm, true) },
            enabled = !busy.value,
            colors = ButtonDefaults.buttonColors(containerColor = Danger)
        ) { DeleteSelectedCountLabel(chosen)(this) }
        // The pair is destructured: ok sets the colour and msg is the text.
        result.value?.let { (ok, msg) ->
            Text(msg, color = if (ok) Green else Red, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
