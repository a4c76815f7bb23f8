/*
 * Draws one row of a lazy list of printer configurations: invoke reads the config at the given
 * index and places SettingsPrinterContent inside a full-width card with 10 dp rounded corners, a 1
 * dp light border and 2 dp elevation. The layout flag, the view model and two shared states, the
 * notification message and the printer being edited, are passed through unchanged, so changes made
 * in the body land in state that the caller owns.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.viewmodel.PosViewModel

/**
 * Item content of the printer list in SettingsScreenView.
 *
 * Renders one printer configuration as a bordered card whose body is
 * drawn by [SettingsPrinterContent].
 */
internal class PrinterItemContent(
    private val items: List<PrinterConfig>,
    private val isMobile: Boolean,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>,
    private val editingPrinter: MutableState<PrinterConfig?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The list is indexed directly, so an index outside 0 until items.size throws
        // IndexOutOfBoundsException.
        val config = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, borderLight),
        ) {
            SettingsPrinterContent(config, isMobile, viewModel, notificationMsg, editingPrinter)
        }
    }
}
