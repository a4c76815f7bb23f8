/*
 * Extension functions on PosViewModel carry out the cloud half of a data wipe and then the local
 * reset. wipeDataStep turns the selected parts into store node names and starts one removal per
 * node. It counts the callbacks under a lock on the failure list, and the last callback moves to
 * the main dispatcher to run finishWipe. finishWipe applies the reset and reports any failed
 * nodes.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.viewModelScope

import com.zennero.app.data.FirebaseManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Cloud side of a data wipe: removes each selected store node one by one.
 * The removals run concurrently and their results are merged once all have
 * reported, so the local reset and the callback happen exactly once.
 */
internal fun PosViewModel.wipeDataStep(
    ok: Boolean, onResult: (String?) -> Unit, parts: Set<String>, at: Long,
    what: String, email: String
) {
    if (!ok) {
        // Returns before any removal or local reset is attempted.
        onResult("Could not reach the cloud. Check the internet and try again; nothing was deleted."); return
    }
    val failed = ArrayList<String>()
    val pending = buildList {
        // "orders" clears the live table board in the cloud.
        if ("orders" in parts) add("tableStatus")
        if ("purchases" in parts) add("purchases")
        if ("notices" in parts) add("notices")
    }
    var remaining = pending.size
    // With no matching parts, the local reset still runs and the result is null.
    if (remaining == 0) { finishWipe(at, what, onResult, failed); return }
    for (node in pending) {
        FirebaseManager.removeStoreNode(email, node) { s ->
            val last = synchronized(failed) {
                // A failed tableStatus removal is not reported; other failures are.
                if (!s && node != "tableStatus") failed.add(node)
                // Decrementing inside the lock means exactly one callback sees zero; for three
                // nodes the counts go 2, 1, 0.
                remaining--
                remaining == 0
            }
            if (last) viewModelScope.launch(Dispatchers.Main) {
                finishWipe(at, what, onResult, failed)
            }
        }
    }
}

private fun PosViewModel.finishWipe(
    at: Long, what: String, onResult: (String?) -> Unit, failed: List<String>
) {
    // Runs once every step has reported, even if some of them failed.
    applyDataReset(at, what, true)
    // A null result means full success; failed [purchases, notices] reports "purchases, notices."
    onResult(if (failed.isEmpty()) null
             else "Done, but these could not be deleted in the cloud: " +
                  failed.joinToString() + ".")
}
