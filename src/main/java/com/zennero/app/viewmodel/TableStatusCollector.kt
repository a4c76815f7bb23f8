/*
 * Ends a table-status flow by handing every map, unchanged, to PosViewModel.pushTableStatusChanges
 * on the collecting coroutine.
 */
package com.zennero.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each table-status map to the view model. */
internal class TableStatusCollector(
    private val model: PosViewModel,
) : FlowCollector<Map<String, String>> {

    override suspend fun emit(value: Map<String, String>) {
        model.pushTableStatusChanges(value)
    }
}
