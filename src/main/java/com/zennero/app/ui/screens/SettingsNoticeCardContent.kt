/*
 * Builds the inner row of the owner-notice card: a text column that explains the notice and a
 * button that opens the notice dialog. The only state it shares is the isNoticeDialogOpen flag.
 * This card only sets that flag to true, so showing and closing the dialog depend on whatever
 * reads the flag.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroon

/** Body of the owner-notice card in the Settings screen. */
internal class SettingsNoticeCardContent(private val isNoticeDialogOpen: MutableState<Boolean>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // SpaceBetween with CenterVertically keeps the button at the trailing edge and centred
        // against the two lines of text.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column the width left after the button is measured, so long
            // text wraps instead of pushing the button out of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = "📨 Send a notice to the owner", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(text = "The owner sees it in the web admin, with this branch's name", color = Color.Gray, fontSize = 12.sp)
            }

            // A second tap while the flag is already true changes nothing.
            Button(
                onClick = { isNoticeDialogOpen.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The end padding separates the icon from the label, and contentDescription gives
                // screen readers text for the icon.
                Icon(Icons.Default.Edit, contentDescription = "Write a Notice", modifier = Modifier.padding(end = 6.dp).size(18.dp))
                Text(text = "Write notice", fontWeight = FontWeight.Bold)
            }
        }
    }
}
