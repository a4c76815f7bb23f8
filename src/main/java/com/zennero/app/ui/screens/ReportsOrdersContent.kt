/*
 * Puts the orders view in a full-size box anchored to the top-left corner. It passes the view the
 * section flag, the start and end of the range, and the shared print slot.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zennero.app.viewmodel.PosViewModel

// Body content of the orders report section. Shows cancelled orders when the CANCELLED
// section is selected; the orders view is recreated whenever the section changes.
@Composable
internal fun ColumnScope.ReportsOrdersContent(
    viewModel: PosViewModel,
    currentLanguage: String,
    range: Triple<Long, Long, String>?,
    printSlot: MutableState<(@Composable () -> Unit)?>,
    sectionState: MutableState<ReportSection>,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Keying on the section discards everything the view remembered whenever the section
        // changes, so no state from the previous section carries over.
        key(sectionState.value) {
            // The arguments are positional. The third is always true here, and the fourth is true
            // only for CANCELLED. The same printSlot MutableState object is handed over, so the
            // view can write into it.
            OrdersScreenView(
                viewModel,
                currentLanguage,
                true,
                sectionState.value == ReportSection.CANCELLED,
                range?.let { it.first to it.second },
                printSlot
            )
        }
    }
}
