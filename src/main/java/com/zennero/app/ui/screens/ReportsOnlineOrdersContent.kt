/*
 * Fills the online orders report area with OnlineOrdersReport at full size, giving it the view
 * model and only the start and end of the selected range.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zennero.app.ui.components.OnlineOrdersReport
import com.zennero.app.viewmodel.PosViewModel

// Body content of the online orders report section; forwards to OnlineOrdersReport.
@Composable
internal fun ColumnScope.ReportsOnlineOrdersContent(
    viewModel: PosViewModel,
    range: Triple<Long, Long, String>?,
) {
    // The range's label, its third element, is dropped here, and a null range reaches the report
    // as a null time range.
    OnlineOrdersReport(
        viewModel = viewModel,
        timeRange = range?.let { it.first to it.second },
        modifier = Modifier.fillMaxSize()
    )
}
