/*
 * Builds the Subscription & Plans part of Settings from the view model and one PosUiState
 * snapshot, and keeps no state of its own. On entering composition it starts
 * AuxiliaryScreensLoadPlansAction once. The cards are then drawn from whatever
 * uiState.planPackages holds at each recomposition. The licence lines wait for licenseChecked,
 * while the last pay request line and the plan cards do not. The button only hands off to
 * viewModel.openPlans().
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.TextSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Subscription & Plans (Settings): the licence as the view model checked it, the platform's plans
 * (one FeatureGroup each, its features as the items) and the button to the plans dialog, where the
 * pay request is sent.
 */
@Composable
internal fun SubscriptionSettings(viewModel: PosViewModel, uiState: PosUiState) {
    val lang = uiState.currentLanguage
    // Because the key is Unit, the effect runs once when this section enters composition and is
    // cancelled when it leaves. A new uiState recomposes the section but does not restart the
    // effect.
    LaunchedEffect(Unit, block = AuxiliaryScreensLoadPlansAction(viewModel))
    Text(Localization.get("Subscription & Plans", lang), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    if (uiState.licenseChecked) {
        // Any expiry of zero or less adds no date suffix. Locale.US keeps the month abbreviation
        // in English on any device locale, and SimpleDateFormat uses the device's default time
        // zone.
        val until = if (uiState.licenseExpiresAt > 0L)
            " · " + Localization.get("until", lang) + " " + SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date(uiState.licenseExpiresAt))
        else ""
        // A blank plan name shows as "-", so the line never ends in a bare colon.
        Text(Localization.get("Current plan", lang) + ": " + uiState.licensePlan.ifBlank { "-" } + until, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // This sits inside the licenseChecked branch, so the blocked warning cannot appear before
        // the licence check has finished.
        if (uiState.isLicenseBlocked()) Text(Localization.get("This POS subscription is not active. New bills are disabled.", lang), color = Color.Red, fontSize = 13.sp)
    }
    // This is shown whenever a request exists, even before the licence has been checked.
    uiState.latestPayRequest?.let { r ->
        Text(Localization.get("Last request", lang) + ": ${r.packageName} · ${r.amountText} · ${r.methodName} · ${r.status}", color = TextSecondary, fontSize = 12.sp)
    }
    // Each plan becomes one FeatureGroup. Popular plans get the star and the rest get the package
    // emoji. The title joins the name, price and length, and every card uses PrimaryMaroon as its
    // accent.
    val groups = uiState.planPackages.map { p ->
        FeatureGroup(if (p.popular) "★" else "📦", "${p.name} · ${p.priceText} / ${p.lengthText}", PrimaryMaroon, p.features)
    }
    // An empty plan list shows this notice in place of cards, and the button below still shows.
    if (groups.isEmpty()) Text(Localization.get("No plans available yet.", lang), color = TextSecondary, fontSize = 13.sp)
    // The accent tints the container at 6% alpha and the border at 40%, so each card has a faint
    // fill and a stronger outline.
    groups.forEach { g ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = g.accent.copy(alpha = 0.06f)),
            border = BorderStroke(1.dp, g.accent.copy(alpha = 0.4f))
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${g.emoji} ${g.title}", color = g.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Each feature string becomes its own bullet line.
                g.items.forEach { Text("• $it", color = TextSecondary, fontSize = 13.sp) }
            }
        }
    }
    // The button always shows, even with no plans or an unchecked licence.
    Button(
        onClick = { viewModel.openPlans() },
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
    ) { Text(Localization.get("Choose a plan and pay", lang), fontWeight = FontWeight.Bold) }
}
