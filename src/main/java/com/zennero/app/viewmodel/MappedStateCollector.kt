/*
 * Adapts a collector of Triple values to accept PosUiState, forwarding the authentication flag and
 * the active staff's name and role.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class MappedStateCollector(
    private val collector: FlowCollector<Triple<Boolean, String, String>>
) : FlowCollector<PosUiState> {
    override suspend fun emit(value: PosUiState) {
        collector.emit(Triple(value.isAuthenticated, value.activeStaff.name, value.activeStaff.role))
    }
}
