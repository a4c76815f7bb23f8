/*
 * Builds the subscription dialog from PosUiState: a licence summary, the last pay request and the
 * support phone, then selectable plan and payment-method cards and two text fields. Picks and
 * typed text stay in remember state inside the dialog. Send hands them to
 * viewModel.sendPayRequest, and both dismiss paths call viewModel.closePlans. PlanChoice gives the
 * two lists the same bordered, tappable card.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zennero.app.data.PaymentMethod
import com.zennero.app.data.PlanPackage
import com.zennero.app.model.Localization
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textPrimary
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The plan catalogue and the manual pay request, open while uiState.showPlans is set. The request
 * only asks the vendor to extend the subscription once the payment is confirmed.
 */
@Composable
fun PlansDialog(viewModel: PosViewModel, uiState: PosUiState) {
    // Returning before the remember calls means they leave composition while the dialog is closed.
    // Each opening therefore starts with no plan, no method and empty fields.
    if (!uiState.showPlans) return
    val lang = uiState.currentLanguage
    // Selection is tested with ==, so a card shows as selected only while the held plan equals an
    // entry of the current planPackages.
    val selectedPlan = remember { mutableStateOf<PlanPackage?>(null) }
    // A method is optional: the button does not need one, and null is sent when none was picked.
    val selectedMethod = remember { mutableStateOf<PaymentMethod?>(null) }
    val reference = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }

    // usePlatformDefaultWidth = false frees the dialog from the platform's default width limit.
    AlertDialog(
        onDismissRequest = { viewModel.closePlans() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(Localization.get("Subscription & Plans", lang), fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Current licence, as checked by the view model.
                if (uiState.licenseChecked) {
                    // A licenseExpiresAt of zero or less shows no date. Otherwise it is formatted
                    // with US month names in the device's default time zone.
                    val until = if (uiState.licenseExpiresAt > 0L)
                        " · " + Localization.get("until", lang) + " " + SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date(uiState.licenseExpiresAt))
                    else ""
                    // A blank plan name shows as "-".
                    Text(
                        Localization.get("Current plan", lang) + ": " + uiState.licensePlan.ifBlank { "-" } + until,
                        color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold
                    )
                }
                // The request fields and status are shown as stored, and only the "Last request"
                // label is localized.
                uiState.latestPayRequest?.let { r ->
                    Text(
                        Localization.get("Last request", lang) + ": ${r.packageName} · ${r.amountText} · ${r.methodName} · ${r.status}",
                        color = textSecondary, fontSize = 12.sp
                    )
                }
                if (uiState.supportPhone.isNotBlank()) {
                    Text(Localization.get("Support", lang) + ": " + uiState.supportPhone, color = textSecondary, fontSize = 12.sp)
                }

                Text(Localization.get("Plans", lang), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (uiState.planPackages.isEmpty()) {
                    Text(Localization.get("No plans available yet.", lang), color = textSecondary, fontSize = 12.sp)
                }
                // Plans are listed in planPackages order. When the list is empty, only the hint
                // above shows.
                uiState.planPackages.forEach { p ->
                    PlanChoice(selected = selectedPlan.value == p, onClick = { selectedPlan.value = p }) {
                        // The star marker is appended only for plans flagged popular.
                        Text(
                            p.name + if (p.popular) "  ★ " + Localization.get("Popular", lang) else "",
                            color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold
                        )
                        Text("${p.priceText} / ${p.lengthText}", color = primaryMaroon, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // A limit of zero or less hides its line, so a plan with both limits at
                        // zero shows neither.
                        if (p.maxBranches > 0) Text(Localization.get("Branches", lang) + ": ${p.maxBranches}", color = textSecondary, fontSize = 12.sp)
                        if (p.maxDevices > 0) Text(Localization.get("Devices", lang) + ": ${p.maxDevices}", color = textSecondary, fontSize = 12.sp)
                        // Each feature becomes its own bullet line.
                        p.features.forEach { Text("• $it", color = textSecondary, fontSize = 12.sp) }
                    }
                }

                Text(Localization.get("Payment Method", lang), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                uiState.paymentMethods.forEach { m ->
                    PlanChoice(selected = selectedMethod.value == m, onClick = { selectedMethod.value = m }) {
                        Text(m.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Only non-blank details show, always in this order: holder, number, iban,
                        // branch, wallet, note.
                        listOf(m.holder, m.number, m.iban, m.branch, m.wallet, m.note).filter { it.isNotBlank() }.forEach {
                            Text(it, color = textSecondary, fontSize = 12.sp)
                        }
                    }
                }

                // The reference field is single-line, while the note field below may wrap onto
                // several lines.
                OutlinedTextField(
                    value = reference.value, onValueChange = { reference.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(Localization.get("Payment reference", lang)) }, singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )
                OutlinedTextField(
                    value = note.value, onValueChange = { note.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(Localization.get("Note", lang)) },
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
                )
                // The view model's message is passed through Localization.get as a key, like the
                // fixed labels.
                uiState.payRequestMessage?.let { Text(Localization.get(it, lang), color = primaryMaroon, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        },
        confirmButton = {
            val plan = selectedPlan.value
            Button(
                onClick = {
                    if (plan != null) viewModel.sendPayRequest(plan, selectedMethod.value, reference.value, note.value) {
                        // This callback clears only the two text fields, so the chosen plan and
                        // method stay picked. When it runs is up to sendPayRequest.
                        reference.value = ""
                        note.value = ""
                    }
                },
                enabled = plan != null && !uiState.payRequestBusy,
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) {
                // The button is disabled until a plan is picked and while a request is busy, and
                // its label switches to "Sending..." during that time.
                Text(Localization.get(if (uiState.payRequestBusy) "Sending..." else "Send Payment Request", lang), fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.closePlans() }) { Text(Localization.get("Close", lang)) }
        }
    )
}

/**
 * The clickable sits after the border and before the padding, so a tap anywhere inside the border,
 * padding included, selects the card.
 */
@Composable
private fun PlanChoice(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) primaryMaroon else borderLight, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
    ) {
        // Content is laid out in the Column, so its Texts stack top to bottom.
        content()
    }
}
