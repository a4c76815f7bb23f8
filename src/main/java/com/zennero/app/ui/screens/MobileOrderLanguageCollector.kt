/*
 * Forwards only the currentLanguage of each incoming PosUiState to a wrapped string collector.
 */
package com.zennero.app.ui.screens

import com.zennero.app.viewmodel.PosUiState
import kotlinx.coroutines.flow.FlowCollector

class MobileOrderLanguageCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<PosUiState> {
    override suspend fun emit(value: PosUiState) {
        // Suspends until the downstream collector has handled the language value.
        return collector.emit(value.currentLanguage)
    }
}
