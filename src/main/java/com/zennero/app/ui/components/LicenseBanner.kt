/*
 * Shows a one-row licence warning built from PosUiState. It returns early unless a check has run
 * and the licence is blocked, on trial or within seven days of its end. Otherwise it picks one
 * localized message, appends the support phone and offers a button that calls onActivateClick. The
 * blocked flag alone chooses the tint, the background and the button label.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.viewmodel.PosUiState

/**
 * The licence state the view model keeps: shown when the licence blocks new bills, during a trial,
 * or in the last week of a plan; hidden until the licence has been checked.
 */
@Composable
fun LicenseBanner(uiState: PosUiState, onActivateClick: () -> Unit) {
    if (!uiState.licenseChecked) return
    val blocked = uiState.isLicenseBlocked()
    val daysLeft = uiState.licenseDaysLeft()
    val trial = uiState.licensePlan == "trial"
    // Hidden for a paid plan that is not blocked and has more than seven days left or no day
    // count. For example, 10 days hides it and 7 days shows it.
    if (!blocked && !trial && (daysLeft == null || daysLeft > 7)) return

    val lang = uiState.currentLanguage
    val message = when {
        // Cases are tried in order, so an inactive licence gets its own message even when it is
        // also blocked.
        !uiState.licenseActive -> Localization.get("This POS subscription is not active. New bills are disabled.", lang)
        blocked -> Localization.get("Subscription expired. New bills are disabled until it is renewed.", lang)
        // The day count is built into the lookup key, e.g. "3 days left".
        trial && daysLeft != null -> Localization.get("Free trial", lang) + ": " + Localization.get("$daysLeft days left", lang)
        // The else branch is reached only by a non-trial, unblocked licence that passed the early
        // return, so daysLeft there is a number of at most seven.
        trial -> Localization.get("Free trial", lang)
        else -> Localization.get("Subscription ends in $daysLeft days", lang)
    }
    val contact = if (uiState.supportPhone.isNotBlank()) "  " + Localization.get("Contact", lang) + ": " + uiState.supportPhone else ""
    // One tint serves the icon, the text and the button, so they change together.
    val tint = if (blocked) Color(0xFFB91C1C) else Color(0xFFB45309)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (blocked) Color(0xFFFEE2E2) else Color(0xFFFEF3C7))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.WorkspacePremium, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        Text(
            text = message + contact,
            modifier = Modifier.weight(1f),
            color = tint,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Button(
            onClick = onActivateClick,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = tint)
        ) {
            Text(text = Localization.get(if (blocked) "Renew" else "View Plans", lang), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
