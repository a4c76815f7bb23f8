/*
 * Lays out open orders as a grid of cards and keeps no state of its own. Every fact it shows comes
 * from the view model: the order list, each cook's lines, the ready flag and the display number.
 * Taps only call the view model, and a card shows their effect on the next recomposition that sees
 * the change.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.StaffRole
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.readyNo
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/**
 * The Orders tab of a Kitchen user: the open orders the kitchen cooks (kitchenOrders), each with
 * this cook's lines (kitchenItemsFor) and Ready, or its undo once marked.
 */
@Composable
internal fun KitchenOrdersView(viewModel: PosViewModel, s: PosUiState) {
    // Any other role, or no active member, gives null, and that null is passed on to
    // kitchenItemsFor as it is.
    val cook = s.activeMember?.takeIf { it.role == StaffRole.KITCHEN }
    // Recomputed from s on each recomposition, so the grid follows every new state.
    val orders = viewModel.kitchenOrders(s)
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Kitchen Orders", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // The grid below is still composed when the list is empty; it just has no items.
        if (orders.isEmpty()) Text("No orders for the kitchen.", color = textSecondary, fontSize = 14.sp)
        // Adaptive fits as many columns of at least 240dp as the width allows. At 568dp, two
        // columns plus 10dp spacing need 490dp but three need 740dp, so two are used.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(240.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keying by id keeps each card tied to its order as the list changes. Lazy grids
            // reject duplicate keys, so order ids must be unique.
            items(orders, key = { it.id }) { o ->
                val ready = viewModel.isReady(o)
                Card(colors = CardDefaults.cardColors(containerColor = cardSurface)) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("#${readyNo(o, s)} ${o.source}", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                        // If this returns no lines, the card shows only its header and button.
                        viewModel.kitchenItemsFor(o, cook, s).forEach { line ->
                            Text("${line.quantity} × ${line.name}", fontSize = 14.sp)
                            // Notes made only of whitespace count as blank and are hidden.
                            if (line.notes.isNotBlank()) Text("Note: ${line.notes}", color = Color(0xFFA16207), fontSize = 12.sp)
                        }
                        // ready is read when the card is composed, so the action matches the label
                        // on screen: a marked order gets unmarked, and any other gets marked.
                        Button(
                            onClick = { if (ready) viewModel.unmarkKitchenReady(o.id) else viewModel.markKitchenReady(o.id) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = if (ready) Color(0xFF475569) else Color(0xFF16A34A))
                        ) { Text(if (ready) "Undo Ready" else "Ready", color = Color.White, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}
