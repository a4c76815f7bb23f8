/*
 * A click handler that selects an entry for editing by storing it in the shared nullable editEntry
 * state.
 */
package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState

import com.zennero.app.data.CustomerEntry

private class EditEntryAction(
    private val entry: CustomerEntry,
    private val editEntry: MutableState<CustomerEntry?>
) : () -> Unit {
    override fun invoke() {
        editEntry.value = entry
    }
}
