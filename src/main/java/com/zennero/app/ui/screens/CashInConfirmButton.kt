/*
 * Draws the confirm button whose click passes the three cash-in values to viewModel.cashIn. A
 * non-null return is treated as an error message and null as success.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosViewModel
import java.util.Locale

// Cash-in confirm button. Forwards `cashInTotal` / `cashInBreakdown` /
// `cashInNote` to viewModel.cashIn, stores the error when the result is
// non-null, and on success sets the notification message and closes the
// cash-in dialog.
internal class CashInConfirmButton(
    private val viewModel: PosViewModel,
    private val cashInTotal: MutableState<Double>,
    private val cashInBreakdown: MutableState<String>,
    private val cashInNote: MutableState<String>,
    private val cashInError: MutableState<String?>,
    private val notificationMsg: MutableState<String?>,
    private val cashInDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The holders are read inside onClick, so the values used are those current at the moment
        // of the click, not at composition.
        Button(
            onClick = {
                val err = viewModel.cashIn(cashInTotal.value, cashInBreakdown.value, cashInNote.value)
                if (err != null) { cashInError.value = err }
                else {
                    // The same English three-decimal format as the drawer display is used, so a
                    // total of 20.0 is announced as "20.000".
                    val shown = String.format(Locale.ENGLISH, "%.3f", cashInTotal.value)
                    notificationMsg.value = "\uD83D\uDCB5 OMR $shown added to the Cash Drawer!"
                    // The dialog closes only on success. On error it stays open with the message
                    // set and the notification unchanged.
                    cashInDialogOpen.value = false
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
            content = { Text("Confirm Cash In") }
        )
    }
}
