/*
 * A ViewModel that defines only nested types: progress counters for sending offers, a QR request's
 * origin, and a cached result paired with the inputs it came from.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.model.OrderRecord

class PosViewModel : ViewModel() {

    /**
     * All defaults form the idle state: not running, zero counts, empty current, not finished.
     */
    data class OfferSendProgress(val running: Boolean = false, val total: Int = 0, val done: Int = 0, val failed: Int = 0, val current: String = "", val finished: Boolean = false)
    private data class QrOrigin(val requestId: String, val qrId: String, val branchKey: String, val lines: Map<String, Pair<String, Int>>)
    /**
     * A plain class, unlike the others, so equality is by reference and there is no generated
     * copy.
     */
    private class SentCache(val orders: List<OrderRecord>, val editingId: String?, val tableId: String?, val orderId: String?, val branchId: String, val result: Pair<Map<String, Int>, Map<String, Int>>)
}
