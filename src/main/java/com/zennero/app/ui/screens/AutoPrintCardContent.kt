/*
 * Returns a composable lambda that a card can run in its ColumnScope to show a title, a
 * description and an on/off row for automatic kitchen-ticket printing. The caller owns the
 * autoPrint state, and the switch writes each change both to that state and to the view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.viewmodel.PosViewModel

// Content for the "Auto-print Mobile Orders" card.
fun AutoPrintCardContent(viewModel: PosViewModel, autoPrint: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Auto-print Mobile Orders", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        HorizontalDivider(color = BorderLight)
        Text(
            "When an order is placed from the mobile app, its kitchen ticket prints on this PC straight away.",
            fontSize = 12.sp, color = Color.Gray
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f makes the label take all spare width in the row, which pushes the
            // switch to the far end.
            Text(
                if (autoPrint.value) "On: prints automatically" else "Off",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold, fontSize = 13.sp
            )
            // The local state is set first so that the label and switch redraw with the new value.
            // The switch only reads autoPrint, never the view model, so any starting value comes
            // from the caller.
            Switch(
                checked = autoPrint.value,
                onCheckedChange = { isOn ->
                    autoPrint.value = isOn
                    viewModel.setAutoPrintMobile(isOn)
                }
            )
        }
    }
}
