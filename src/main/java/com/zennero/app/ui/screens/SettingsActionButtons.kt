/*
 * Draws a row of two buttons spaced 8 dp apart, whose clicks only set dialog-open flags to true;
 * the caller owns those states, and nothing here sets them back to false.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * Takes the row modifier as m, so the caller controls placement and size; the two MutableState
 * flags are only written here, never read.
 */
@Composable
    internal fun SettingsActionButtons(
        m: Modifier,
        isCashInDialogOpen: MutableState<Boolean>,
        isWithdrawDialogOpen: MutableState<Boolean>,
    ) {
        Row(
            modifier = m,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The cash-in button uses a fixed ARGB container color literal, while the withdraw
            // button takes PrimaryMaroon from the theme.
            Button(
                onClick = { isCashInDialogOpen.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF16A34A),
                ),
            ) {
                // Labels come from string resources, so the text follows the device locale.
                Text(
                    androidx.compose.ui.res.stringResource(com.zennero.app.R.string.cash_in_title),
                )
            }
            Button(
                onClick = { isWithdrawDialogOpen.value = true },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PrimaryMaroon,
                ),
            ) {
                Text(
                    androidx.compose.ui.res.stringResource(com.zennero.app.R.string.withdraw_btn),
                )
            }
        }
    }
