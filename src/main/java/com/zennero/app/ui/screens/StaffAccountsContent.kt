package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zennero.app.data.StaffAccount
import com.zennero.app.data.StaffAccounts
import com.zennero.app.model.BusinessDay
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reports › Staff: each person's cash account for the period (StaffAccounts.build, drawer takes
 * from the cash withdrawal logs), with Receive cash (recordHandover) for staff allowed to.
 */
@Composable
internal fun StaffAccountsContent(viewModel: PosViewModel, s: PosUiState, periodOrders: List<com.zennero.app.model.OrderRecord>, range: Pair<Long, Long>, mainName: String) {
    val accounts = StaffAccounts.build(periodOrders, s.ordersList, s.handovers, range.first, range.second, mainName,
        s.staffMembers, StaffAccounts.drawerTakes(s.cashWithdrawalLogs, s.branchId))
    val receiving = remember { mutableStateOf<StaffAccount?>(null) }
    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (accounts.isEmpty()) item { Text("No staff accounts in this period", color = textSecondary, fontSize = 14.sp) }
        items(accounts) { a ->
            StaffAccountCard(a, if (s.perms.receiveCash && a.isStaff) ({ receiving.value = a }) else null)
        }
    }
    receiving.value?.let { a ->
        CashFormDialog("Receive cash from ${a.staff}", a.cashToHandOver, pinLabel = null, confirm = "Receive",
            onDismiss = { receiving.value = null }) { _, amount, note ->
            viewModel.recordHandover(a.staff, a.branchId, a.branchName, amount, note).also { if (it == null) receiving.value = null }
        }
    }
}

/** One person's account: orders, what they received by kind, handed over, cash still to hand over. */
@Composable
internal fun StaffAccountCard(a: StaffAccount, onReceive: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(cardSurface)
            .border(1.dp, borderLight, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("👤 ${a.staff}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${a.branchName} • ${a.ordersTaken} orders • received ${formatOmr(a.received)}", color = textSecondary, fontSize = 13.sp)
            Text("Cash ${formatOmr(a.cash)} • Card ${formatOmr(a.card)} • Online ${formatOmr(a.online)}", color = textSecondary, fontSize = 13.sp)
            Text("Handed over ${formatOmr(a.handedInPeriod)}" + (a.lastHandover?.let {
                " • last ${SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH).format(Date(it.at))} to ${it.by}"
            } ?: ""), color = textSecondary, fontSize = 13.sp)
            Text("Cash to hand over: ${formatOmr(a.cashToHandOver)}", color = primaryMaroon, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
        if (onReceive != null) Button(onClick = onReceive, colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)) { Text("Receive cash", color = Color.White) }
    }
}

/**
 * The signed-in person's own account for today, with End shift: the receiver's PIN, the amount
 * and a note go to endShift, whose message is shown (on success it closes and locks the till).
 */
@Composable
internal fun MyAccountDialog(viewModel: PosViewModel, s: PosUiState) {
    val start = BusinessDay.startOfToday()
    val end = start + 24 * 60 * 60 * 1000L
    val account = StaffAccounts.forPerson(s.activeStaff.name, s.branchId,
        s.ordersList.filter { it.createdAt >= start && it.createdAt < end }, s.ordersList, s.handovers, start, end,
        s.restaurantName, s.staffMembers, StaffAccounts.drawerTakes(s.cashWithdrawalLogs, s.branchId))
    CashFormDialog("My Account", account.cashToHandOver, pinLabel = "Receiver PIN", confirm = "End shift",
        onDismiss = { viewModel.openMyAccount(false) }, top = { StaffAccountCard(account, null) }) { pin, amount, note ->
        viewModel.endShift(pin, amount, note)
    }
}

/** Amount (and a PIN when [pinLabel] is given) and a note; [onConfirm] returns an error to show, or null. */
@Composable
private fun CashFormDialog(
    title: String,
    amount: Double,
    pinLabel: String?,
    confirm: String,
    onDismiss: () -> Unit,
    top: @Composable () -> Unit = {},
    onConfirm: (String, Double, String) -> String?
) {
    val pin = remember { mutableStateOf("") }
    val amountText = remember { mutableStateOf(String.format(Locale.ENGLISH, "%.3f", amount)) }
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text(title, fontWeight = FontWeight.Bold, color = primaryMaroon) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                top()
                if (pinLabel != null) OutlinedTextField(pin.value, { pin.value = it }, label = { Text(pinLabel) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(amountText.value, { amountText.value = it }, label = { Text("Amount (OMR)") }, singleLine = true)
                OutlinedTextField(note.value, { note.value = it }, label = { Text("Note") }, singleLine = true)
                error.value?.let { Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        },
        confirmButton = {
            Button(
                onClick = { error.value = onConfirm(pin.value, amountText.value.trim().toDoubleOrNull() ?: Double.NaN, note.value) },
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon)
            ) { Text(confirm, color = Color.White) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
