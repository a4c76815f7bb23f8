// Stand-in for Firebase's ValueEventListener and DatabaseError: FirebaseDatabase (this folder)
// calls onDataChange once on attach and on every change of the listened node, on the main looper.
// The in-process tree has no permissions, so onCancelled is never called and no DatabaseError is made.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DatabaseError private constructor()
