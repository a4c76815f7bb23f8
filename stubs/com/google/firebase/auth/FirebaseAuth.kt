// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here):
// anonymous sign-in only, done in-process. The user gets a random uid, kept for the life of the
// process, and an opaque random ID token; nothing is checked against a server.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseAuth private constructor() {
    /** Null until signInAnonymously(). */
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = synchronized(this) {
            currentUser ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28)).also { currentUser = it }
        }
        return TaskCompletionSource<AuthResult>().apply { setResult(AuthResult(user)) }.task
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String) {
    private val token = UUID.randomUUID().toString()

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        TaskCompletionSource<GetTokenResult>().apply { setResult(GetTokenResult(token)) }.task
}

class GetTokenResult internal constructor(val token: String?)
