/*
 * Checks whether each printer can be reached and writes the results into printersList, matching
 * printers by id. It then reports the online count and the total count through onDone on the main
 * dispatcher.
 */
package com.zennero.app.viewmodel

import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun CoroutineScope.runPrinterStatusCheck(
    printers: List<PrinterConfig>,
    model: PosViewModel,
    onDone: (Int, Int) -> Unit
) {
    // The checks run one after another on the calling thread. If two printers share an id, the
    // last result wins.
    val onlineMap = printers.associate { p ->
        p.id to PrinterUtils.checkPrinterOnlineStatus(p.address)
    }
    model._uiState.update { state ->
        state.copy(
            printersList = state.printersList.map { prt ->
                onlineMap[prt.id]?.let { prt.copy(isOnline = it) } ?: prt
            }
        )
    }
    // Report (online count, total count) back on the main thread
    launch(Dispatchers.Main) {
        onDone(onlineMap.values.count { it }, printers.size)
    }
}
