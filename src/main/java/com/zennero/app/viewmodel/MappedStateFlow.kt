/*
 * Wraps a PosUiState flow so that each collection runs the source through MappedStateCollector,
 * yielding one (authenticated, name, role) triple per state.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedStateFlow(
    private val source: Flow<PosUiState>
) : Flow<Triple<Boolean, String, String>> {
    override suspend fun collect(collector: FlowCollector<Triple<Boolean, String, String>>) {
        source.collect(MappedStateCollector(collector))
    }
}
