package com.zennero.app.viewmodel

/** Collector for realtime order sync that pushes table status changes */
private class RealtimeOrderSyncCollector(
    private val model: PosViewModel
) : kotlinx.coroutines.flow.FlowCollector<Map<String, String>> {
    /**
     * Each id-to-status map is passed unchanged to pushTableStatusChanges.
     */
    override suspend fun emit(value: Map<String, String>) {
        model.pushTableStatusChanges(value)
    }
}
