/*
 * Children of the Store Expenses section: the body of one expense card, and the state accessors the
 * add-expense Save button (ExpenseSaveButton) reads and writes its fields with.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.StoreExpense
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

/** One expense: what it was for, date · bill ref · who, the amount, and a delete button. */
@Composable
internal fun ColumnScope.ExpenseCardContent(expense: StoreExpense, viewModel: PosViewModel, notificationMsg: MutableState<String?>) {
    // The text column takes weight(1f), so it fills whatever width the amount and the delete
    // button leave, and long titles wrap instead of pushing them off the row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(expense.title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // Blank parts are dropped before joining, so no stray separators appear. With a blank
            // bill ref the line reads date · by, with all three blank it is empty, and "Ref " is
            // added only when billRef has content.
            Text(listOf(expense.date, if (expense.billRef.isBlank()) "" else "Ref ${expense.billRef}", expense.by).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color.Gray, fontSize = 12.sp)
        }
        // Locale.ENGLISH keeps a dot separator whatever the device locale, and %.3f always prints
        // three decimals, so 1.5 shows as "OMR 1.500".
        Text("OMR ${String.format(Locale.ENGLISH, "%.3f", expense.amount)}", color = Color(0xFFB91C1C), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        // Keyed on expense.id, one DeleteExpenseAction is reused across recompositions and rebuilt
        // only when the id changes. The viewModel, expense and notificationMsg it captured stay
        // those from when it was built for that id.
        IconButton(onClick = remember(expense.id) { DeleteExpenseAction(viewModel, expense, notificationMsg) }) {
            Icon(Icons.Default.Delete, contentDescription = "Delete expense", tint = Color(0xFFB91C1C))
        }
    }
}

/**
 * Each helper reads or writes value on one MutableState directly, so a write recomposes every
 * reader of that state. ExpenseSaveButton reads the title, amount and bill ref through these
 * getters and clears them with the setters below.
 */
internal fun settingsScreenViewLambda753(newExpTitle: MutableState<String>): String = newExpTitle.value
internal fun settingsScreenViewLambda756(newExpAmount: MutableState<String>): String = newExpAmount.value
internal fun settingsScreenViewLambda759(newExpBillRef: MutableState<String>): String = newExpBillRef.value
internal fun settingsScreenViewLambda754(newExpTitle: MutableState<String>, v: String) { newExpTitle.value = v }
internal fun settingsScreenViewLambda757(newExpAmount: MutableState<String>, v: String) { newExpAmount.value = v }
internal fun settingsScreenViewLambda760(newExpBillRef: MutableState<String>, v: String) { newExpBillRef.value = v }
/**
 * Overwrites any notice already waiting in notificationMsg, and never sets it to null.
 */
internal fun settingsScreenViewLambda613(notificationMsg: MutableState<String?>, v: String) { notificationMsg.value = v }
/**
 * ExpenseSaveButton calls this with false on every click, whether or not an expense was recorded.
 */
internal fun settingsScreenViewLambda751(isAddExpenseDialogOpen: MutableState<Boolean>, v: Boolean) { isAddExpenseDialogOpen.value = v }
