package com.zennero.app.viewmodel

import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import kotlinx.coroutines.flow.update

/**
 * Check printer online status and store it on the matching printer in the UI state
 */
internal fun updatePrinterOnlineStatus(
    model: PosViewModel,
    printer: PrinterConfig,
    printerId: String
) {
    val isOnline = PrinterUtils.checkPrinterOnlineStatus((printer.address))
    // update retries this lambda if the state changed meanwhile; an unknown printerId leaves every
    // printer unchanged.
    model._uiState.update { currentState ->
        currentState.copy(
            printersList = currentState.printersList.map { p ->
                if (p.id == printerId) p.copy(isOnline = isOnline) else p
            }
        )
    }
}
