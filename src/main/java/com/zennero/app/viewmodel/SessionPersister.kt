/*
 * Saves each emitted (authenticated, name, role) triple into local config as strings. Collecting
 * MappedStateFlow with it saves the session on every state emission.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.LocalStore
import kotlinx.coroutines.flow.FlowCollector

internal object SessionPersister : FlowCollector<Triple<Boolean, String, String>> {
    override suspend fun emit(value: Triple<Boolean, String, String>) {
        LocalStore.updateConfig(
            mapOf(
                "sessionAuth" to value.first.toString(),
                "sessionName" to value.second,
                "sessionRole" to value.third
            )
        )
    }
}
