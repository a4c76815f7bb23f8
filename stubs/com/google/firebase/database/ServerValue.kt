// Stand-in for Firebase's ServerValue: the TIMESTAMP placeholder, which FirebaseDatabase
// (this folder) replaces with the current time in millis when it is written (also inside maps).
package com.google.firebase.database

object ServerValue {
    @JvmField val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
