/*
 * Adapts a string collector to PosUiState emissions by forwarding each state's currentLanguage,
 * with repeated languages passed on unfiltered.
 */
package com.zennero.app.ui.screens

import com.zennero.app.viewmodel.PosUiState
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageMapCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<PosUiState> {
    override suspend fun emit(value: PosUiState) {
        collector.emit(value.currentLanguage)
    }
}
