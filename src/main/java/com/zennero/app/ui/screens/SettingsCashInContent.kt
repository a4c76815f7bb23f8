/*
 * Renders the cash-in form of the settings screen: it shows the drawer's current cash from the UI
 * state, lets a cash counter set the amount to add and its breakdown, and collects an optional
 * note, typed or picked from presets. All editable values live in MutableState holders passed in
 * by the caller, so every change made here is visible to the caller right away.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.viewmodel.PosUiState

import java.util.Locale

/**
 * Takes state holders rather than plain values so that edits outlive recomposition and reach the
 * caller, while uiState is only read.
 */
@Composable
internal fun SettingsCashInContent(
    uiState: State<PosUiState>,
    cashInTotal: MutableState<Double>,
    cashInBreakdown: MutableState<String>,
    cashInError: MutableState<String?>,
    cashInNote: MutableState<String>
) {
    // The content scrolls vertically, and the scroll position is remembered across recompositions.
    Column(
        modifier = Modifier
            .touchVerticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Formats with Locale.ENGLISH to three decimals, so 12.5 prints as 12.500 with a dot
        // separator whatever the device locale.
        Text(
            text = "Cash in Drawer now: OMR ${String.format(Locale.ENGLISH, "%.3f", uiState.value.cashInDrawer)}",
            color = Color(0xFF047857),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )

        // Each counter report replaces the total and breakdown outright rather than adding to
        // them.
        CashCounter { total, breakdown ->
            cashInTotal.value = total
            cashInBreakdown.value = breakdown
            // A new count clears any earlier error, so a stale message does not stay after the
            // user corrects the amount.
            cashInError.value = null
        }

        // Reading cashInTotal here makes this line recompose each time the counter reports a new
        // total.
        Text(
            text = "Total to add: OMR ${String.format(Locale.ENGLISH, "%.3f", cashInTotal.value)}",
            color = Color(0xFF15803D),
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )

        OutlinedTextField(
            value = cashInNote.value,
            onValueChange = { cashInNote.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Source / note (optional)") },
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PrimaryMaroon)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A preset is highlighted only when the note equals it exactly, so typing extra text
            // after choosing one removes the highlight.
            listOf("Opening float", "Change from bank", "Deposit").forEach { preset ->
                val active = cashInNote.value == preset
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (active) Color(0xFFDCFCE7) else SurfaceSoft)
                        .border(1.dp, if (active) Color(0xFF16A34A) else BorderLight, RoundedCornerShape(50))
                        .clickable {
                            // Tapping the selected preset again clears the note
                            cashInNote.value = if (cashInNote.value == preset) "" else preset
                        }
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text(preset, color = Color(0xFF15803D), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // The error is set outside this composable, and here only the counter callback clears it.
        if (cashInError.value != null) {
            // The !! relies on the null check just above it.
            Text(cashInError.value!!, color = Color(0xFFDC2626), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
