/*
 * Shows a Material 3 date picker in a column; the caller holds the state and reads the chosen date
 * from it.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

/** Content of the bill date dialog: a date picker bound to the dialog's [DatePickerState]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.BillDateDialogDatePicker(state: DatePickerState) {
    DatePicker(state = state)
}
