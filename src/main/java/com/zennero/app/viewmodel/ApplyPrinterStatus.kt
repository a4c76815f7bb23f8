package com.zennero.app.viewmodel

import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import kotlinx.coroutines.flow.update

/**
 * Checks one printer's address and records whether it is online on the matching entry in
 * printersList.
 */
internal fun PosViewModel.applyPrinterStatus(p: PrinterConfig, id: String) {
            // The check runs on the caller's thread, before the state update.
            val online = PrinterUtils.checkPrinterOnlineStatus(p.address)
            // Only the entry with a matching id changes; an unknown id leaves the list as it was.
            _uiState.update { s ->
                s.copy(printersList = s.printersList.map { pr -> if (pr.id == id) pr.copy(isOnline = online) else pr })
            }
}
