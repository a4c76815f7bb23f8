package com.zennero.app.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Firebase [ValueEventListener] for the license node.
 *
 * [onUpdate] receives the node's children as a key/value string map on the main thread,
 * or `null` when the node does not exist.
 */
class LicenseValueListener(
    private val onUpdate: (Map<String, String>?) -> Unit,
) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        // No-op.
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        val data = if (!snapshot.exists()) {
            null
        } else {
            // A missing node gives null, not an empty map. Each child value is turned into text
            // with toString(), so a nested object arrives as its map text.
            snapshot.children.associate { child ->
                (child.key ?: "") to child.value.toString()
            }
        }
        FirebaseManager.mainHandler.post { onUpdate(data) }
    }
}
