package com.zennero.app.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Firebase [ValueEventListener] for live table status.
 *
 * Delivers a map of tableId to (status, since) to the caller on the main thread.
 * Children without a key or `status` are skipped; a missing `since` becomes 0.
 */
class TableStatusValueListener(
    private val onUpdate: (Map<String, Pair<String, Long>>) -> Unit,
) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        // No-op.
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        val map = buildMap {
            for (child in snapshot.children) {
                // continue drops only this child: a missing `status` skips the table, while a
                // missing `since` keeps it with 0.
                val tableId = child.key ?: continue
                val status = child.child("status").getValue(String::class.java) ?: continue
                val since = child.child("since").getValue(Long::class.java) ?: 0L
                // The status string is passed through as stored, not checked against TableStatus.
                put(tableId, status to since)
            }
        }
        FirebaseManager.mainHandler.post { onUpdate(map) }
    }
}
