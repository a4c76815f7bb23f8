/*
 * Renders the form for adding a printer: its name, its connection type (desktop only), its
 * address, an IP reachability test (mobile only) and the job-routing options. Every input is a
 * state object owned by the caller, so edits here write straight into the caller's state, where it
 * can read them when saving. The IP test probes the printer on a background thread and reports
 * back through the shared result and testing flags. Category, phone and main-cash choices go
 * through PrinterJobOptions, whose toggle callbacks change the shared lists in place.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.subCategoriesByCategory
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.viewmodel.PosUiState

/**
 * isMobile selects the layout. Mobile gets single-line fields, a numeric keypad for the address
 * and the IP test button. Desktop gets the connection-type field and the phone picker instead.
 */
@Composable
internal fun AddPrinterForm(
    isMobile: Boolean,
    newCats: SnapshotStateList<String>,
    newPhones: SnapshotStateList<String>,
    newPrinterNameState: MutableState<String>,
    newConnectionTypeState: MutableState<String>,
    newAddressState: MutableState<String>,
    ipTestResultState: MutableState<String?>,
    ipTestingState: MutableState<Boolean>,
    uiStateState: State<PosUiState>,
    isMainCashPrinterState: MutableState<Boolean>
) {
    // These delegated properties read and write the caller's MutableState objects, so each
    // assignment recomposes this screen and changes the caller's data too.
    var newPrinterName by newPrinterNameState
    var newConnectionType by newConnectionTypeState
    var newAddress by newAddressState
    var ipTestResult by ipTestResultState
    var ipTesting by ipTestingState
    val uiState by uiStateState
    var isMainCashPrinter by isMainCashPrinterState

    Column(
        modifier = Modifier.touchVerticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = newPrinterName,
            onValueChange = { newPrinterName = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = isMobile,
            label = { Text("Printer name") }
        )

        // The connection type can only be edited on desktop. On mobile it keeps whatever value the
        // caller set.
        if (!isMobile) {
            OutlinedTextField(
                value = newConnectionType,
                onValueChange = { newConnectionType = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Connection type") }
            )
        }

        // Any edit to the address clears the last test result, so an old success or failure
        // message never sits beside a changed address.
        OutlinedTextField(
            value = newAddress,
            onValueChange = {
                newAddress = it
                ipTestResult = null
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = isMobile,
            label = { Text("Address") },
            keyboardOptions = if (isMobile) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default
        )

        if (isMobile) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The button is disabled while a probe runs, so two probe threads never overlap. A
                // blank address also disables it.
                val canTest = newAddress.isNotBlank() && !ipTesting
                OutlinedButton(
                    onClick = {
                        ipTesting = true
                        ipTestResult = null
                        val ip = PrinterUtils.normalizeAddress(newAddress)
                        // Probe the printer off the main thread
                        Thread {
                            // Any exception from the probe counts as offline. The thread therefore
                            // always reaches the reset of ipTesting, and the button turns back on.
                            val ok = try { PrinterUtils.checkPrinterOnlineStatus(ip) } catch (_: Exception) { false }
                            ipTestResult = if (ok) "✅ Printer found at $ip" else "❌ No answer from $ip. Check the IP and that the printer is on the same Wi-Fi."
                            ipTesting = false
                        }.start()
                    },
                    enabled = canTest,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    if (ipTesting) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    } else {
                        Text("Test IP", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The colour comes from the message's leading mark: green only when it starts with
                // the check mark, red for anything else.
                ipTestResult?.let { msg ->
                    Text(
                        msg,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(if (msg.startsWith("✅")) 0xFF15803D else 0xFFDC2626),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        val categories = uiState.categories
        // The category-to-subcategory map is rebuilt from all menu items on every recomposition.
        val subByCat = subCategoriesByCategory(uiState.allMenuItems, uiState.categories)
        // Phone picker names are only built on desktop. Mobile passes null here, matching the
        // hidden phone controls.
        val phoneNames = if (isMobile) null else phonePickerNames(uiState, newPhones.toList())

        // The category toggle matches exact strings. Phone toggles ignore case, and clearing
        // empties every phone choice at once.
        PrinterJobOptions(
            categories,
            isMainCashPrinter,
            { isMainCashPrinter = it },
            newCats,
            { cat ->
                if (newCats.contains(cat)) newCats.remove(cat) else newCats.add(cat)
            },
            subByCat,
            phoneNames,
            newPhones,
            { who ->
                if (newPhones.any { it.equals(who, ignoreCase = true) }) {
                    // Matching ignores case, so with "Bar" selected, toggling "bar" removes every
                    // case variant. A name not yet present is added exactly as given.
                    newPhones.removeAll { it.equals(who, ignoreCase = true) }
                } else {
                    newPhones.add(who)
                }
            },
            { newPhones.clear() }
        )
    }
}
