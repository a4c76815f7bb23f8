/*
 * Prints a phone order's tickets off the caller's thread, after an optional wait and a fresh check
 * of the order's state.
 */
package com.zennero.app.viewmodel

import com.zennero.app.model.OrderRecord
import kotlinx.coroutines.delay

internal suspend fun PosViewModel.printNewPhoneOrderAfterDelay(order: OrderRecord) {
        // Only orders marked "phone?" wait 8000 ms before the state is read, so later changes to
        // the order are seen.
        if (order.kotPrintedBy == "phone?") delay(8000)
        val s = phonePrintState(_uiState.value)
        // Re-check the order is still unpaid / not cancelled.
        val fresh = s.ordersList.find { it.id == order.id } ?: order
        if (fresh.isPaid || fresh.isCancelled) return
        if (s.printersList.isEmpty()) return
        Thread {
            // "phone+bill" prints nothing, "phone" prints the bill only, and any other value
            // prints the KOT and then the bill.
            when (fresh.kotPrintedBy) {
                "phone+bill" -> { }
                "phone" -> printDeskBill(fresh, s)
                else -> {
                    // KOT then bill.
                    printKotForRecords(fresh, fresh.itemsList, s)
                    printDeskBill(fresh, s)
                }
            }
        }.start()
}
