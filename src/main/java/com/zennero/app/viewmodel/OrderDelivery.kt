/*
 * Sends unsynced orders in batches of 100, with each batch's callback confirming it to
 * PendingOrders only on success. Failed batches stay unconfirmed. In repair mode it then asks the
 * server which recent local ids it lacks and resends those batches the same way.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.PendingOrders
import com.zennero.app.data.ServerBackup
import com.zennero.app.model.OrderRecord

/**
 * Sends the unsynced orders in batches of 100, confirming each batch the server
 * accepts. When [repair] is set, also asks the server which recent local orders it
 * is missing and resends those the same way.
 */
internal suspend fun PosViewModel.orderDelivery(unsynced: List<OrderRecord>, repair: Boolean,
                                               email: String, token: String, deviceId: String) {
    unsynced.chunked(100).forEach { b ->
        ServerBackup.sendOrdersNow(email, token, deviceId, b) { ok ->
            if (ok) PendingOrders.confirmed(b)
        }
    }
    if (!repair) return
    // Orders created in the last three days, only this branch's on a branch
    // device, at most 1500.
    val st = _uiState.value
    // Three days is 259,200,000 ms.
    val cutoff = System.currentTimeMillis() - 3L * 24 * 3600_000
    val localWindow = st.ordersList
        .filter { it.createdAt >= cutoff && (!st.isBranchDevice || it.branchId == st.branchId) }
        .take(1500)
    // A null answer skips the resend entirely.
    ServerBackup.missingOrders(email, token, localWindow.map { it.id })?.let { missing ->
        if (missing.isNotEmpty()) {
            val byId = localWindow.associateBy { it.id }
            // Ids the server names that are not in the local window are silently dropped.
            missing.mapNotNull { byId[it] }.chunked(100).forEach { b ->
                ServerBackup.sendOrdersNow(email, token, deviceId, b) { ok -> if (ok) PendingOrders.confirmed(b) }
            }
        }
    }
}
