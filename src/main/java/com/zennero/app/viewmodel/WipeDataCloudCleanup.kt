package com.zennero.app.viewmodel

import androidx.lifecycle.viewModelScope

import com.zennero.app.data.FirebaseManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Cloud-wipe follow-up: removes the cloud node of each selected part, then applies
 * the local data reset and reports the parts whose cloud removal failed.
 */
private fun cleanUpAfterCloudWipe(
    model: PosViewModel,
    ok: Boolean,
    at: Long,
    what: String,
    parts: Set<String>,
    email: String,
    onResult: (String?) -> Unit
) {
    if (ok) {
        val failed = mutableListOf<String>()
        // Cloud nodes to delete for the selected parts.
        val remaining = buildList {
            // Selecting orders clears the tableStatus node, not an orders node.
            if ("orders" in parts) add("tableStatus")
            if ("purchases" in parts) add("purchases")
            if ("notices" in parts) add("notices")
        }
        // Callbacks share one lock on failed, so the decrement and failure list stay consistent.
        var pending = remaining.size
        fun finish() {
            model.applyDataReset(at, what, true)
            onResult(if (failed.isEmpty()) null else "Done, but these could not be deleted in the cloud: ${failed.joinToString()}.")
        }
        // With no cloud node selected, the reset applies at once.
        if (pending == 0) finish() else remaining.forEach { node ->
            FirebaseManager.removeStoreNode(email, node) { cleared ->
                val last: Boolean
                synchronized(failed) {
                    // A failed tableStatus removal is not reported.
                    if (!cleared && node != "tableStatus") failed += node
                    last = --pending == 0
                }
                // Only the callback that brings pending to zero runs finish, on Main, so the reset
                // and onResult happen once.
                if (last) model.viewModelScope.launch(Dispatchers.Main) { finish() }
            }
        }
    } else {
        // Nothing is reset locally or in the cloud here.
        onResult("Could not reach the cloud. Check the internet and try again; nothing was deleted.")
    }
}
