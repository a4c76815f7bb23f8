// Stand-in for Firebase's DatabaseReference: a path into the in-process tree of FirebaseDatabase
// (this folder). Writes apply at once; their Tasks succeed and completion listeners are called
// on the main looper with no error.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class DatabaseReference internal constructor(
    private val db: FirebaseDatabase,
    private val path: List<String>,
) {
    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(db, path + FirebaseDatabase.segments(pathString))

    fun setValue(value: Any?): Task<Void> {
        db.write(mapOf(path to value))
        return done()
    }

    fun setValue(value: Any?, listener: CompletionListener?) {
        db.write(mapOf(path to value))
        db.post { listener?.onComplete(null, this) }
    }

    /** Keys may be multi-part paths ("a/b"); a null value deletes that child. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        db.write(pathsOf(update))
        return done()
    }

    fun updateChildren(update: Map<String, Any?>, listener: CompletionListener?) {
        db.write(pathsOf(update))
        db.post { listener?.onComplete(null, this) }
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun removeValue(listener: CompletionListener?) = setValue(null, listener)

    fun get(): Task<DataSnapshot> =
        TaskCompletionSource<DataSnapshot>().apply { setResult(db.snapshot(path)) }.task

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.addListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        db.removeListener(path, listener)
    }

    private fun pathsOf(update: Map<String, Any?>) =
        update.entries.associate { (key, value) -> (path + FirebaseDatabase.segments(key)) to value }

    private fun done(): Task<Void> = TaskCompletionSource<Void>().apply { setResult(null) }.task
}
