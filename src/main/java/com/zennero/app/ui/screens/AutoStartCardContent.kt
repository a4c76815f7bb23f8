/*
 * Renders a settings card for switching launch-at-Windows-sign-in on or off. The caller owns the
 * current state in `on` and passes a `setter` that attempts the change and returns whether it
 * worked. A successful toggle writes `on`, which redraws the status label and switch. A failed
 * toggle leaves `on` alone and asks the view model to show a snack bar.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.viewmodel.PosViewModel

/**
 * `on` is read for both the label and the switch, so its starting value from the caller is what
 * the card shows until a toggle succeeds.
 */
@Composable
internal fun AutoStartCardContent( setter: (Boolean) -> Boolean, viewModel: PosViewModel, on: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Start with Windows", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        HorizontalDivider(color = BorderLight)
        com.zennero.app.ui.components.Text("RPOS opens by itself when this PC is switched on and you sign in to Windows, so the till is ready without opening it by hand.",
            fontSize = 12.sp, color = androidx.compose.ui.graphics.Color.Gray)
        // The change handler is remembered with `setter` and `viewModel` as keys, so it is rebuilt
        // only when one of them changes. `on` does not need to be a key because its value is read
        // when the switch fires.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f makes the label take the spare width, which pushes the switch to the right
            // edge of the row.
            com.zennero.app.ui.components.Text(if (on.value) "On: opens with Windows" else "Off", fontWeight = FontWeight.Bold, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            // The switch only moves when the setter reports that the change took effect.
            Switch(checked = on.value, onCheckedChange = remember(setter, viewModel) { { checked ->
                if (setter(checked)) on.value = checked
                else viewModel.showSnackBar("Could not change this. Install RPOS with its setup file first.")
            } })
        }
    }
}
