/*
 * Hand-written cold flow that rebuilds the table status map from every upstream state, with no
 * deduplication.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each UI state to a table id → status name map. */
internal class TableStatusFlow(private val upstream: Flow<PosUiState>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // Each collect starts a fresh upstream collection; duplicate table ids keep the last
        // status, as associate does.
        upstream.collect { state ->
            collector.emit(state.myTables.associate { it.id to it.status.name })
        }
    }
}
