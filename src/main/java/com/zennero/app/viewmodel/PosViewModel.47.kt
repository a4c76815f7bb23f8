/*
 * Records owner cash withdrawals, loads saved orders back into the billing cart and handles PIN
 * keypad input, all by reading and replacing the shared `_uiState` through `update` and `copy`. A
 * withdrawal runs in a fixed order: it checks the password and amount, logs any top-up, logs the
 * withdrawal, then calls `saveCashDrawer`, `settleStaffFromDrawer`, `showSnackBar` and
 * `mailBossCashMovement`. Editing an order parks the current table's cart, binds the order's items
 * to the matched table and switches to the dashboard. Typing the fourth PIN digit hands the PIN to
 * `submitPin`.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderItem
import com.zennero.app.model.TableStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /** Returns an error message, or null when the withdrawal was recorded. */
    fun withdrawCash(
        amount: Double,
        reason: String,
        withdrawnBy: String,
        adminPassword: String,
        breakdown: String
    ): String? {
        // Captured before any update, so the top-up and the snackbar compare against the drawer as
        // it was when the call started.
        val drawerBefore = _uiState.value.cashInDrawer
        val savedPassword = _uiState.value.savedPassword.trim()
        // The check is skipped whenever `pinOff` contains "withdraw". Otherwise an empty saved
        // password rejects every attempt, and both sides are trimmed before they are compared.
        if (!_uiState.value.pinOff.contains("withdraw") &&
            (savedPassword.isEmpty() || adminPassword.trim() != savedPassword)
        ) {
            return "\u274C Wrong admin password. Withdrawal not allowed."
        }
        // Runs after the password check, so a wrong password is reported before a bad amount. Zero
        // and negative amounts are rejected.
        if (amount <= 0.0) {
            return "Please enter a valid withdrawal amount!"
        }
        // One timestamp is shared by both log records and the mail.
        val whenText = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH).format(Date())
        // With 3.000 in the drawer and 5.000 withdrawn, the shortfall is 2.000. With 8.000 in the
        // drawer it is clamped to 0.
        val shortfall = (amount - drawerBefore).coerceAtLeast(0.0)
        // When the drawer holds less than the amount taken out, the missing part is logged as an automatic Cash In first.
        if (shortfall > 0.0005) {
            val topUpRecord = CashWithdrawalRecord(
                "ci_" + System.currentTimeMillis(),
                shortfall,
                "Auto top-up: drawer had OMR " + String.format(Locale.ENGLISH, "%.3f", drawerBefore) +
                    ", withdraw OMR " + String.format(Locale.ENGLISH, "%.3f", amount),
                withdrawnBy.ifBlank { "Store Owner" },
                whenText,
                true
            )
            // The top-up is prepended first, so the withdrawal record ends up above it in the
            // newest-first log.
            _uiState.update {
                it.copy(
                    totalCashIn = it.totalCashIn + shortfall,
                    cashWithdrawalLogs = listOf(topUpRecord) + it.cashWithdrawalLogs
                )
            }
        }
        // A blank reason becomes the default text and a blank breakdown is dropped. For example,
        // reason "" with breakdown " " yields just "Owner Cash Withdrawal".
        val note = listOf(reason.ifBlank { "Owner Cash Withdrawal" }, breakdown.trim())
            .filter { it.isNotBlank() }
            .joinToString(" \u00B7 ")
        val record = CashWithdrawalRecord(
            "cw_" + System.currentTimeMillis(),
            amount,
            note,
            withdrawnBy.ifBlank { "Store Owner" },
            whenText
        )
        _uiState.update {
            it.copy(
                totalCashWithdrawn = it.totalCashWithdrawn + amount,
                cashWithdrawalLogs = listOf(record) + it.cashWithdrawalLogs
            )
        }
        // Called after both state updates, so the saved drawer includes the top-up and the
        // withdrawal.
        saveCashDrawer()
        settleStaffFromDrawer(
            amount,
            withdrawnBy.ifBlank { "Store Owner" },
            reason.ifBlank { "Owner Cash Withdrawal" }
        )
        if (shortfall > 0.0005) {
            showSnackBar(
                "\uD83D\uDCB8 Drawer had OMR " + String.format(Locale.ENGLISH, "%.3f", drawerBefore) +
                    " \u00B7 withdrawn OMR " + String.format(Locale.ENGLISH, "%.3f", amount) +
                    " \u00B7 OMR " + String.format(Locale.ENGLISH, "%.3f", shortfall) +
                    " was added (Cash In) to cover it. Drawer now: OMR " +
                    String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer)
            )
        } else {
            showSnackBar(
                "\uD83D\uDCB8 OMR" + String.format(Locale.ENGLISH, "%.3f", amount) +
                    " Cash Withdrawn! Remaining Cash in Drawer: OMR " +
                    String.format(Locale.ENGLISH, "%.3f", _uiState.value.cashInDrawer)
            )
        }
        // The mail receives the untrimmed breakdown and the full amount, not the shortfall.
        mailBossCashMovement(
            "CASH OUT",
            amount,
            breakdown,
            reason.ifBlank { "Owner Cash Withdrawal" },
            withdrawnBy.ifBlank { "Store Owner" },
            whenText
        )
        // Null is the success signal for callers.
        return null
    }

    fun editOrderInPos(orderId: String, sourceName: String, cartItems: List<OrderItem>) {
        // An empty cart leaves the whole state untouched.
        if (cartItems.isEmpty()) {
            showSnackBar("This order has no saved item details, so it can't be loaded into the cart.")
            return
        }
        val myTables = _uiState.value.myTables
        // Match "Table N (...)" first, then the table's own name.
        val table = myTables.firstOrNull { sourceName.startsWith("Table " + it.number + " (") }
            ?: myTables.firstOrNull {
                // "Takeaway (Patio)" matches a table named "Patio" by suffix. "patio" matches it
                // by case-insensitive name. If nothing matches, `table` is null.
                sourceName.equals(it.name, ignoreCase = true) || sourceName.endsWith("(" + it.name + ")")
            }
        // Only the matched table is marked OCCUPIED. When no table matched, `table?.id` is null.
        val tables = _uiState.value.tables.map {
            if (it.id == table?.id) it.copy(status = TableStatus.OCCUPIED) else it
        }
        val state = _uiState.value
        // Park the cart of the currently selected table before switching to the edited order's table.
        val parkedOrders = if (state.selectedTable != null &&
            state.selectedTable.id != table?.id &&
            state.activeCart.isNotEmpty()
        ) {
            // The cart is parked only when switching to a different table with a non-empty cart.
            // When the same table is matched, its entry is replaced below.
            state.tableOrders + (state.selectedTable.id to state.activeCart)
        } else {
            state.tableOrders
        }
        // The edited items overwrite any parked cart for that table. With no table they live only
        // in `activeCart`.
        val tableOrders = if (table != null) parkedOrders + (table.id to cartItems) else parkedOrders
        // Discounts are reset so the reloaded order starts undiscounted, and `editingOrderId`
        // marks the cart as an edit of `orderId`.
        _uiState.update {
            it.copy(
                tables = tables,
                selectedTable = tables.firstOrNull { t -> t.id == table?.id },
                tableOrders = tableOrders,
                activeCart = cartItems,
                discountPercent = 0.0,
                discountAmount = 0.0,
                currentNav = NavTab.DASHBOARD,
                editingOrderId = orderId,
                isCarDelivery = sourceName.startsWith("Car Delivery"),
                carNumber = if (sourceName.startsWith("Car Delivery")) {
                    // "Car Delivery (AB12) …" gives "AB12". Without parentheses the car number is
                    // empty.
                    sourceName.substringAfter("(", "").substringBefore(")", "")
                } else {
                    ""
                },
                carNote = if (sourceName.startsWith("Car Delivery")) {
                    // Takes the text after the same separator `withdrawCash` uses, or empty if it
                    // is absent.
                    sourceName.substringAfter(" \u00B7 ", "").trim()
                } else {
                    ""
                }
            )
        }
        showSnackBar("\u270F\uFE0F Order " + orderId + " loaded into POS Billing Cart! You can modify items, add dishes, or checkout.")
    }

    fun onPinKeyPress(digit: String) {
        if (digit == "CLEAR") {
            _uiState.update { it.copy(pinInput = "", authErrorMessage = null) }
        } else if (digit == "BACK") {
            // `dropLast` on an empty PIN leaves it empty.
            _uiState.update { it.copy(pinInput = it.pinInput.dropLast(1), authErrorMessage = null) }
        } else {
            val newPin = _uiState.value.pinInput + digit
            // Digits past the fourth are ignored, so `pinInput` never exceeds four characters.
            if (newPin.length <= 4) {
                _uiState.update { it.copy(pinInput = newPin, authErrorMessage = null) }
            }
            // A full 4-digit PIN is submitted right away.
            if (newPin.length == 4) {
                // `pinInput` already holds the four digits when `submitPin` runs.
                submitPin(newPin)
                return
            }
        }
    }

    fun clearAuthError() {
        // Skips the update when there is no error, avoiding a redundant state emission.
        if (_uiState.value.authErrorMessage != null) {
            _uiState.update { it.copy(authErrorMessage = null) }
        }
    }
}
