package com.zennero.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zennero.app.data.CameraFinder
import com.zennero.app.data.FoundCamera

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun cameraSettingsBodySearch(
    scope: kotlinx.coroutines.CoroutineScope,
    found: SnapshotStateList<FoundCamera>,
    searching: MutableState<Boolean>,
    searched: MutableState<Boolean>
) {
    // Scan on the IO dispatcher; each camera found replaces the entry with the same IP or is added.
    withContext(Dispatchers.IO) {
        // The list is changed in jobs launched on scope, not directly inside this IO-context
        // callback.
        CameraFinder.scan { c ->
            scope.launch {
                val i = found.indexOfFirst { it.ip == c.ip }
                if (i >= 0) found[i] = c else found.add(c)
            }
        }
    }
    // Runs only after scan returns, back on the caller's context.
    searching.value = false; searched.value = true
}
