/*
 * Draws the staff-call controls of the POS screen: a button whose dropdown sends a call to one of
 * the staff returned by waitersToCall, and a banner that shows the pending call alerts. Both read
 * PosUiState and act only through PosViewModel. The button calls callWaiter, and the banner calls
 * dismissCallAlerts; what appears in the banner comes from state.callAlerts.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.StaffRole
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * "Call" button with a dropdown of the staff returned by waitersToCall();
 * picking one calls PosViewModel.callWaiter. Hidden for WAITER and KITCHEN roles.
 */
@Composable
fun CallWaiterButton(state: PosUiState, viewModel: PosViewModel) {
    val me = state.activeStaff.role
    // The role is compared as label text, so any activeStaff role whose text differs from these
    // two labels still sees the button.
    if (me == StaffRole.WAITER.label || me == StaffRole.KITCHEN.label) return
    // Whether the menu is open is local to this composable. It starts closed each time the button
    // enters composition.
    var expanded by remember { mutableStateOf(false) }
    // The list is fetched again on every recomposition, so it follows the current state.
    val waiters = viewModel.waitersToCall(state)
    Box(contentAlignment = Alignment.TopStart) {
        Row(modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF59E0B))
            .clickable { expanded = true }
            .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("📣 Call", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        }
        // Tapping outside the menu or pressing back closes it without calling anyone.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Text("Call a waiter", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // With no staff to call, the menu holds only the heading and this hint.
            if (waiters.isEmpty()) {
                Text("No waiters added yet (Settings > User Management).", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Color.Gray, fontSize = 12.sp)
            }
            // Items are numbered from 1, so the first one reads "1.  name   📣". Choosing an item
            // calls callWaiter and then closes the menu.
            waiters.forEachIndexed { i, waiter ->
                DropdownMenuItem(
                    text = { Text("${i + 1}.  ${waiter.name}   📣", fontWeight = FontWeight.Bold, fontSize = 15.sp) },
                    onClick = { viewModel.callWaiter(waiter); expanded = false }
                )
            }
        }
    }
}

/** Full-width strip listing the distinct pending call alerts; tap to dismiss them. */
@Composable
fun CallAlertBanner(state: PosUiState, viewModel: PosViewModel) {
    // With no alerts, nothing is drawn and no space is taken.
    if (state.callAlerts.isEmpty()) return
    // distinct() drops repeated alert strings only for display, so ["A","B","A"] shows "📣 A  •  B
    // (tap to dismiss)". A tap anywhere on the strip calls dismissCallAlerts once, and single
    // alerts cannot be dismissed on their own.
    Text(
        text = "📣 " + state.callAlerts.distinct().joinToString("  •  ") + "   (tap to dismiss)",
        modifier = Modifier.fillMaxWidth().background(Color(0xFFEA580C)).clickable { viewModel.dismissCallAlerts() }.padding(horizontal = 12.dp, vertical = 12.dp),
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center
    )
}
