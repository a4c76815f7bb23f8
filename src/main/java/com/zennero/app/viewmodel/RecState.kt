/*
 * Holds process-wide state: applied record keys, expenses decoded from stored config, a lazily
 * created device id, and handles for the sync and delivery coroutines.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.LocalStore
import com.zennero.app.data.StoreExpense

import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

/** Shared, process-wide ledger state + lazy per-device identity. */
object RecState {
    /**
     * Insertion-ordered and ignores duplicates.
     */
    val appliedRecs = LinkedHashSet<String>()

    val expenses = MutableStateFlow(StoreExpense.decodeList(LocalStore.loadConfig()["storeExpensesV2"] as String?))

    // Generated once and persisted in the config.
    val deviceId: String by lazy {
        val cfg = LocalStore.loadConfig()
        val stored = (cfg["deviceId"] as String?).orEmpty()
        // A missing or blank stored id triggers a new one.
        stored.ifBlank {
            // "d" plus the UUID's first eight characters, nine characters in all.
            val fresh = "d" + UUID.randomUUID().toString().take(8)
            LocalStore.updateConfig(mapOf("deviceId" to fresh))
            fresh
        }
    }

    @Volatile var recordKick: Channel<Unit>? = null
    @Volatile var recordSyncJob: Job? = null

    @Volatile var orderDeliveryJob: Job? = null
}
