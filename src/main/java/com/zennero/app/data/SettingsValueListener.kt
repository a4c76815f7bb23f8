package com.zennero.app.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Firebase [ValueEventListener] for the restaurant settings.
 *
 * On every change the whole settings map (missing keys or values become "") is pushed to
 * [onSettingsUpdated] on the main thread.
 */
class SettingsValueListener(
    private val onSettingsUpdated: (settings: Map<String, String>) -> Unit,
) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        // No-op.
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // Every child becomes an entry, with a null key or value mapped to ""; the map is posted
        // even when empty, so a removed node clears the settings.
        val map = buildMap {
            for (child in snapshot.children) {
                put(
                    child.key ?: "",
                    child.getValue(String::class.java) ?: ""
                )
            }
        }
        FirebaseManager.mainHandler.post { onSettingsUpdated(map) }
    }
}
