/*
 * Turns each upstream UI state into a map from table id to status name, emitting one map per
 * state.
 */
package com.zennero.app.viewmodel

/** Flow that emits table status map */
private class TableStatusMapFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<PosUiState>
) : kotlinx.coroutines.flow.Flow<Map<String, String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, String>>) {
        upstream.collect(object : kotlinx.coroutines.flow.FlowCollector<PosUiState> {
            override suspend fun emit(value: PosUiState) {
                // associate keeps the last table when ids repeat, and an empty table list emits an
                // empty map.
                val map = value.myTables.associate { 
                    it.id to it.status.name 
                }
                collector.emit(map)
            }
        })
    }
}
